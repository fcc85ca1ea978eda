package com.dalbelix.bloxweb.measure.parser

import com.dalbelix.bloxweb.measure.MeasureCommon

import scala.collection.mutable.ArrayBuffer

/**
 * The token cursor both hand-written parsers share. Tokens are read from the lexer only when first
 * needed and kept, so a parser can look ahead and go back; pos is the index of the next token.
 */
private[parser] abstract class ParserBase[Loc](eof: Int, identToken: Int) {

  protected case class Tok(code: Int, value: AnyRef, loc: Loc)

  protected class SyntaxError(val tok: Tok) extends Exception

  /** The next token of the lexer, with its value and span. */
  protected def readToken(): Tok

  /** Where a span ends. */
  protected def endOf(loc: Loc): MeasureCommon.Location

  private val toks = ArrayBuffer[Tok]()
  protected var pos = 0

  /** The token k places ahead; past the end of input, the end token again. */
  protected def la(k: Int = 0): Tok = {
    while (toks.size <= pos + k) {
      if (toks.nonEmpty && toks.last.code == eof)
        toks += toks.last
      else
        toks += readToken()
    }
    toks(pos + k)
  }

  protected def is(code: Int): Boolean = la().code == code

  /**
   * Past the last token the lexer names no token, so the message itself says where the input
   * ended.
   */
  protected def syntaxErrorMessage(tok: Tok): String =
    if (tok.code != eof)
      "syntax error"
    else {
      val end = toks.reverseIterator.find(_.code != eof)
        .map(t => (endOf(t.loc).getRow, endOf(t.loc).getColumn)).getOrElse((1L, 1L))
      "syntax error, unexpected end of input at row " + end._1 + ", column " + end._2
    }

  protected def advance(): Tok = {
    val t = la()
    pos += 1
    t
  }

  /** The last token consumed. */
  protected def last: Tok = toks(pos - 1)

  protected def accept(code: Int): Boolean =
    if (is(code)) { advance(); true } else false

  protected def expect(code: Int): Tok =
    if (is(code)) advance() else throw new SyntaxError(la())

  protected def fail(): Nothing = throw new SyntaxError(la())

  protected def ident(): String = expect(identToken).value.asInstanceOf[String]

  /** Runs p; on a syntax error, goes back to where it started and gives None. */
  protected def attempt[T](p: => T): Option[T] = {
    val start = pos
    try Some(p)
    catch {
      case _: SyntaxError =>
        pos = start
        None
    }
  }
}
