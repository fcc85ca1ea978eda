/*
 * Splits the reader's text into CubiQLSymbol tokens whose codes come from CubiQLParser.Lexer, so
 * lexer and parser share one numbering. Each yylex call first calls skipBlank with "//" and
 * records the start row, column and offset. It then tries, in order, the intersection marker, an
 * identifier or keyword, a back-quoted identifier, a number, a string, and finally the operator
 * table. The reading position and scanning helpers come from ScannerBase.
 */
package com.dalbelix.bloxweb.measure.parser

/**
 * Lexer of the query and update language. Each yylex call returns the next token as a
 * CubiQLSymbol, with its value for literals and identifiers, or null at end of input. Keywords are
 * case-sensitive. An unknown character throws an IOException naming its row and column.
 */
class CubiQLLexer(reader: java.io.Reader) extends ScannerBase(reader) with JFlexLexer {

  import CubiQLParser.Lexer._

  /**
   * Consulted only after a whole identifier is scanned, so into gives TKN_INTO while intox stays
   * TKN_IDENT; true and false are handled before this lookup.
   */
  private val keywords = Map(
    "string" -> TKN_STRING_TYP,
    "int" -> TKN_INT_TYP,
    "float" -> TKN_FLOAT_TYP,
    "decimal" -> TKN_DECIMAL_TYP,
    "boolean" -> TKN_BOOLEAN_TYP,
    "count" -> TKN_COUNT,
    "total" -> TKN_TOTAL,
    "collect" -> TKN_COLLECT,
    "ambig" -> TKN_AMBIG,
    "min" -> TKN_MIN,
    "max" -> TKN_MAX,
    "mode" -> TKN_MODE,
    "sort" -> TKN_SORT,
    "headersort" -> TKN_HEADER_SORT,
    "count_distinct" -> TKN_COUNT_DISTINCT,
    "histogram" -> TKN_HISTOGRAM,
    "all" -> TKN_ALL,
    "slide" -> TKN_SLIDE,
    "to" -> TKN_TO,
    "into" -> TKN_INTO,
    "fun" -> TKN_FUN,
    "let" -> TKN_LET,
    "demote" -> TKN_DEMOTE,
    "split" -> TKN_SPLIT,
    "relabel" -> TKN_RELABEL,
    "in" -> TKN_IN,
    "as" -> TKN_AS,
    "interof" -> TKN_INTEROF,
    "then" -> TKN_THEN,
    "from" -> TKN_FROM,
    "down" -> TKN_DOWN,
    "do" -> TKN_DO,
    "via" -> TKN_VIA,
    "remove" -> TKN_REMOVE,
    "spread" -> TKN_SPREAD,
    "even" -> TKN_EVEN,
    "ratio" -> TKN_RATIO,
    "replicate" -> TKN_REPLICATE,
    "query" -> TKN_QUERY,
    "prev" -> TKN_PREV,
    "dice" -> TKN_DICE,
    "filter" -> TKN_FILTER,
    "by" -> TKN_BY,
    "and" -> TKN_AND,
    "or" -> TKN_OR)

  // Longest spellings first, so "<=" wins over "<". The set signs are the spellings of Core's
  // printer for the composites.
  private val operators = List(
    "!=" -> TKN_NOT_EQUAL,
    "<=" -> TKN_LESS_EQUAL,
    ">=" -> TKN_GREATER_EQUAL,
    "+" -> TKN_PLUS,
    "*" -> TKN_MULTIPLY,
    "-" -> TKN_SUBTRACT,
    "/" -> TKN_DIVIDE,
    "%" -> TKN_MOD,
    "\\" -> TKN_DIFFERENCE,
    "=" -> TKN_EQUAL,
    "<" -> TKN_LESS,
    ">" -> TKN_GREATER,
    "." -> TKN_DOT,
    "!" -> TKN_BANG,
    "{" -> TKN_LBRACE,
    "}" -> TKN_RBRACE,
    "(" -> TKN_LPAREN,
    ")" -> TKN_RPAREN,
    "[" -> TKN_LBRACKET,
    "]" -> TKN_RBRACKET,
    "#" -> TKN_HASH,
    "@" -> TKN_AT,
    "&" -> TKN_AMP,
    "\u2229" -> TKN_AMP,
    "|" -> TKN_BAR,
    "\u222a" -> TKN_BAR,
    ":" -> TKN_COLON,
    "," -> TKN_COMMA,
    "~" -> TKN_TILDE)

  /**
   * Tested before identifiers and operators, so the whole marker becomes a single
   * TKN_PARSE_INTERSECTION token.
   */
  private val parseIntersection = "$$parse-intersection$$"

  def yylex(): Symbol = {
    skipBlank("//")
    if (atEnd)
      return null

    val startRow = row
    val startColumn = column
    val start = offset
    val c = peek()

    // The length, offset minus start, is computed when symbol is called, after the token has been
    // consumed. Option turns a null value into None.
    def symbol(token: Int, value: AnyRef) =
      new CubiQLSymbol(token, Option(value), startRow, startColumn, offset - start)

    if (startsWith(parseIntersection)) {
      skip(parseIntersection.length)
      symbol(TKN_PARSE_INTERSECTION, null)
    } else if (isIdentStart(c)) {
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
      // A back-quoted word never goes through the keyword map, so a back-quoted into is an
      // identifier.
      symbol(TKN_IDENT, scanQuotedIdent())
    } else if (isDigit(c)) {
      // The tag picks the representation: 'i' boxes a Long, 'f' a Double, and anything else keeps
      // the decimal digits as text. Digits outside the Long range make Long.valueOf throw
      // NumberFormatException.
      scanNumber() match {
        case ('i', digits) => symbol(TKN_INT, java.lang.Long.valueOf(digits))
        case ('f', digits) => symbol(TKN_FLOAT, java.lang.Double.valueOf(digits))
        case (_, digits) => symbol(TKN_DECIMAL, digits)
      }
    } else if (c == '"') {
      symbol(TKN_STRING, scanString())
    } else {
      // Spellings are tried in list order at the current offset. There is no entry for ++ or =>,
      // so each arrives as two tokens for the parser to pair.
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
