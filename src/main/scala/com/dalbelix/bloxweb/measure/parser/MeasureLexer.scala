/*
 * Turns the reader's characters into MeasureSymbol tokens, one per yylex call, using scanning
 * helpers inherited from ScannerBase. Each call records the start row, column and offset, then
 * branches on the first character: word, backquoted name, number, string or operator. Words are
 * checked for true and false first, then against the keyword table, and otherwise become
 * identifiers. Token codes come from MeasureParser.Lexer, so lexer and parser share one numbering.
 */
package com.dalbelix.bloxweb.measure.parser

/**
 * Lexer of the rule language. Each yylex call returns the next token as a MeasureSymbol, with its
 * value for literals and identifiers, or null at end of input. Keywords are case-sensitive. An
 * unknown character throws an IOException naming its row and column.
 */
class MeasureLexer(reader: java.io.Reader) extends ScannerBase(reader) with JFlexLexer {

  import MeasureParser.Lexer._

  /**
   * Looked up only for unquoted words that are not true or false; a backquoted word always becomes
   * TKN_IDENT, so it can share a keyword's spelling.
   */
  private val keywords = Map(
    "and" -> TKN_AND,
    "or" -> TKN_OR,
    "fun" -> TKN_FUN,
    "where" -> TKN_WHERE,
    "if" -> TKN_OUR_IF,
    "when" -> TKN_WHEN,
    "then" -> TKN_OUR_THEN,
    "let" -> TKN_LET,
    "not" -> TKN_NOT,
    "exists" -> TKN_EXISTS,
    "in" -> TKN_OUR_IN,
    "rule" -> TKN_RULE,
    "formula" -> TKN_FORMULA)

  // Longest spellings first.
  private val operators = List(
    "<<" -> TKN_DOUBLE_ANGLE_LT,
    ">>" -> TKN_DOUBLE_ANGLE_RT,
    "<-" -> TKN_ARROW_LEFT,
    "->" -> TKN_ARROW_RIGHT,
    "!=" -> TKN_NE,
    ">=" -> TKN_GE,
    "<=" -> TKN_LE,
    "|" -> TKN_BAR,
    "&" -> TKN_AMPERSAND,
    "(" -> TKN_LPAREN,
    ")" -> TKN_RPAREN,
    "[" -> TKN_LBRACK,
    "]" -> TKN_RBRACK,
    "{" -> TKN_LCURLY,
    "}" -> TKN_RCURLY,
    "-" -> TKN_MINUS,
    "%" -> TKN_PERCENT,
    "." -> TKN_DOT,
    "," -> TKN_COMMA,
    ";" -> TKN_SEMICOLON,
    ":" -> TKN_COLON,
    "/" -> TKN_SLASH,
    "+" -> TKN_PLUS,
    "*" -> TKN_STAR,
    "?" -> TKN_QUESTION,
    "~" -> TKN_TILDE,
    "!" -> TKN_BANG,
    "@" -> TKN_AT,
    "^" -> TKN_CARET,
    "=" -> TKN_EQ,
    ">" -> TKN_GT,
    "<" -> TKN_LT)

  def yylex(): Symbol = {
    skipBlank("//")
    if (atEnd)
      return null

    val startRow = row
    val startColumn = column
    val start = offset
    val c = peek()

    // The length is offset minus start at the time of the call, which is after scanning, so it
    // covers the whole token; Option turns the null of keywords and operators into None.
    def symbol(token: Int, value: AnyRef) =
      new MeasureSymbol(token, Option(value), startRow, startColumn, offset - start)

    if (isIdentStart(c)) {
      val word = scanIdent()
      word match {
        case "true" => symbol(TKN_BOOLEAN, java.lang.Boolean.TRUE)
        case "false" => symbol(TKN_BOOLEAN, java.lang.Boolean.FALSE)
        case _ =>
          keywords.get(word) match {
            case Some(token) => symbol(token, null)
            case None => symbol(TKN_IDENT, word)
          }
      }
    } else if (c == '`') {
      symbol(TKN_IDENT, scanQuotedIdent())
    } else if (isDigit(c)) {
      scanNumber() match {
        // scanNumber tags its digits: 'i' gives a Long, and Long.valueOf throws
        // NumberFormatException beyond the long range; 'f' gives a Double; any other tag keeps the
        // text, which the parser scales.
        case ('i', digits) => symbol(TKN_INT, java.lang.Long.valueOf(digits))
        case ('f', digits) => symbol(TKN_FLOAT, java.lang.Double.valueOf(digits))
        case (_, digits) => symbol(TKN_DECIMAL, digits)
      }
    } else if (c == '"') {
      symbol(TKN_STRING, scanString())
    } else {
      // find returns the first spelling that matches, so "<<" and "<=" are tried before "<"; input
      // "<<x" yields one TKN_DOUBLE_ANGLE_LT, not two TKN_LT.
      operators.find { case (spelling, _) => startsWith(spelling) } match {
        case Some((spelling, token)) =>
          skip(spelling.length)
          symbol(token, null)
        case None =>
          fail("Unexpected character '" + c.toChar + "'")
      }
    }
  }
}
