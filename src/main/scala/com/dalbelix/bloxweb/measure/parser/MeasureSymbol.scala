/*
 * Gives each token code of the measure language's lexer a printable name, so a MeasureSymbol
 * carries the same position and value data as its base Symbol but can show tokens as readable
 * text. The only addition is the overridden token table below.
 */
package com.dalbelix.bloxweb.measure.parser

/** A Symbol containing token data, with printable names for the measure language's tokens. */
final class MeasureSymbol(token: Int, optVal: Option[AnyRef], row: Int, column: Int,
  length:Int
) extends Symbol(token, optVal, row, column, length) {

  import MeasureParser.Lexer._

  /**
   * Overrides the base class's protected table from lexer token codes to display text. Fixed
   * tokens map to their literal spelling, such as "->" or "where". Tokens whose text varies, such
   * as literals and identifiers, map to angle-bracketed labels like "<identifier>" instead.
   */
  override protected val tokenMap:Map[Int,String] =
    Map(
      TKN_EOF          -> "<end of file>",
      TKN_DOUBLE_ANGLE_LT -> "<<",
      TKN_DOUBLE_ANGLE_RT -> ">>",
      TKN_ARROW_LEFT   -> "<-",
      TKN_AND          -> "and",
      TKN_OR           -> "or",
      TKN_BAR          -> "|",
      TKN_AMPERSAND    -> "&",
      TKN_LPAREN       -> "(",
      TKN_RPAREN       -> ")",
      TKN_LBRACK       -> "[",
      TKN_RBRACK       -> "]",
      TKN_LCURLY       -> "{",
      TKN_RCURLY       -> "}",
      TKN_MINUS        -> "-",
      TKN_PERCENT      -> "%",
      TKN_DOT          -> ".",
      TKN_COMMA        -> ",",
      TKN_SEMICOLON    -> ";",
      TKN_COLON        -> ":",
      TKN_SLASH        -> "/",
      TKN_PLUS         -> "+",
      TKN_STAR         -> "*",
      TKN_FUN          -> "fun",
      TKN_WHERE        -> "where",
      TKN_OUR_IF       -> "if",
      TKN_WHEN         -> "when",
      TKN_QUESTION     -> "?",
      TKN_OUR_THEN     -> "then",
      TKN_LET          -> "let",
      TKN_ARROW_RIGHT  -> "->",
      TKN_NOT          -> "not",
      TKN_TILDE        -> "~",
      TKN_BANG         -> "!",
      TKN_EXISTS       -> "exists",
      TKN_OUR_IN        -> "in",
      TKN_AT           -> "@",
      TKN_CARET        -> "^",
      TKN_RULE         -> "rule",
      TKN_FORMULA      -> "formula",
      TKN_EQ           -> "=",
      TKN_NE	       -> "!=",
      TKN_GT	       -> ">",
      TKN_LT	       -> "<",
      TKN_GE	       -> ">=",
      TKN_LE	       -> "<=",
       
      TKN_STRING       -> "<string constant>",
      TKN_INT	       -> "<int constant>",
      TKN_FLOAT	       -> "<float constant>",	
      TKN_DECIMAL      -> "<decimal constant>",
      TKN_BOOLEAN      -> "<boolean constant>",
      TKN_IDENT        -> "<identifier>"    
    )

}
