package com.dalbelix.bloxweb.measure.parser

import java.io.IOException

/**
 * Character-level scanning shared by the hand-written lexers. Rows and columns count from 1; a
 * tab counts as one column. The whole input is read when the lexer is made.
 */
private[parser] abstract class ScannerBase(reader: java.io.Reader) {

  private val text: String = {
    val sb = new java.lang.StringBuilder
    val buf = new Array[Char](4096)
    var n = reader.read(buf)
    while (n >= 0) {
      sb.append(buf, 0, n)
      n = reader.read(buf)
    }
    sb.toString
  }

  private var pos = 0
  protected var row = 1
  protected var column = 1

  protected def atEnd: Boolean = pos >= text.length

  /** The character k places ahead, or -1 past the end. */
  protected def peek(k: Int = 0): Int =
    if (pos + k < text.length) text.charAt(pos + k) else -1

  protected def startsWith(s: String): Boolean = text.startsWith(s, pos)

  protected def offset: Int = pos

  protected def next(): Char = {
    val c = text.charAt(pos)
    pos += 1
    if (c == '\n') {
      row += 1
      column = 1
    } else
      column += 1
    c
  }

  protected def skip(n: Int): Unit = for (_ <- 0 until n) next()

  protected def fail(msg: String): Nothing =
    throw new IOException(msg + " at row " + row + ", column " + column)

  /** Skips blanks and comments: line comments start with lineComment, block comments are C style. */
  protected def skipBlank(lineComment: String): Unit = {
    var more = true
    while (more) {
      if (!atEnd && Character.isWhitespace(peek()))
        next()
      else if (startsWith(lineComment)) {
        while (!atEnd && peek() != '\n') next()
      } else if (startsWith("/*")) {
        skip(2)
        while (!atEnd && !startsWith("*/")) next()
        if (atEnd) fail("Unterminated comment")
        skip(2)
      } else
        more = false
    }
  }

  protected def isIdentStart(c: Int): Boolean = c >= 0 && (Character.isLetter(c) || c == '_')

  protected def isIdentPart(c: Int): Boolean = c >= 0 && (Character.isLetterOrDigit(c) || c == '_')

  protected def isDigit(c: Int): Boolean = c >= '0' && c <= '9'

  protected def scanIdent(): String = {
    val start = pos
    while (isIdentPart(peek())) next()
    text.substring(start, pos)
  }

  /** A name between backquotes, for names that are not identifiers. */
  protected def scanQuotedIdent(): String = {
    next()
    val start = pos
    while (!atEnd && peek() != '`' && peek() != '\n') next()
    if (peek() != '`') fail("Unterminated quoted name")
    val s = text.substring(start, pos)
    next()
    s
  }

  /**
   * Scans digits with an optional fraction and an optional suffix f (float) or d (decimal). Returns
   * the kind ('i' int, 'f' float, 'd' decimal; a fraction without suffix is a decimal) and the
   * digits without the suffix.
   */
  protected def scanNumber(): (Char, String) = {
    val start = pos
    while (isDigit(peek())) next()
    var kind = 'i'
    if (peek() == '.' && isDigit(peek(1))) {
      next()
      while (isDigit(peek())) next()
      kind = 'd'
    }
    if ((peek() == 'e' || peek() == 'E') &&
        (isDigit(peek(1)) || ((peek(1) == '-' || peek(1) == '+') && isDigit(peek(2))))) {
      next(); next()
      while (isDigit(peek())) next()
      kind = 'd'
    }
    val digits = text.substring(start, pos)
    if ((peek() == 'f' || peek() == 'F') && !isIdentPart(peek(1))) {
      next()
      kind = 'f'
    } else if ((peek() == 'd' || peek() == 'D') && !isIdentPart(peek(1))) {
      next()
      kind = 'd'
    }
    (kind, digits)
  }

  /** A double-quoted string with backslash escapes; returns the unescaped text. */
  protected def scanString(): String = {
    next()
    val sb = new StringBuilder
    while (!atEnd && peek() != '"') {
      val c = next()
      if (c == '\\') {
        if (atEnd) fail("Unterminated string")
        next() match {
          case 'n' => sb += '\n'
          case 't' => sb += '\t'
          case 'r' => sb += '\r'
          case other => sb += other
        }
      } else
        sb += c
    }
    if (atEnd) fail("Unterminated string")
    next()
    sb.toString
  }
}
