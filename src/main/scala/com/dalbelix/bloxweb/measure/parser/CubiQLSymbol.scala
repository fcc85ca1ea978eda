/*
 * Defines the symbol type for CubiQL input by giving a generic Symbol a table of readable text for
 * each lexer token code. The constructor takes the token code, an optional semantic value and the
 * position and length of the symbol in the input, and hands all five to Symbol unchanged. The only
 * thing the class adds is the tokenMap override, which fills a member that Symbol declares as
 * protected. The codes come from CubiQLParser.Lexer, so the table and the lexer have to be changed
 * together.
 */
package com.dalbelix.bloxweb.measure.parser

/**
 * Being final, this class cannot be extended further, so any new tokens must go into this class's
 * own table. Each constructor argument is passed in order to Symbol without being checked or
 * changed.
 */
final class CubiQLSymbol
(

  /**
   * The token's code. Refer to <code>CubiQLParser$Lexer</code> for possible values.
   */
  token: Int,
  
  /**
   * Optional semantic value of the symbol.
   */
  optVal: Option[AnyRef],
  
  /**
   * Row in input where the symbol appears.
   */
  row: Int,
  
  /**
   * Column in input where the symbol appears.
   */
  column: Int,
  
  /**
   * Length of the symbol in characters.
   */
  length: Int
)extends Symbol(token, optVal, row, column, length)
{
	import CubiQLParser.Lexer

  // Maps each listed lexer code to text in one of three styles: a placeholder in angle brackets
  // for literal classes, identifiers and end of file; the keyword as written, such as TKN_LET to
  // "let"; or the operator or punctuation, such as TKN_LESS_EQUAL to "<=". A code that is not
  // listed has no entry. The entry "\\" is one backslash. If two constants had the same value, the
  // later entry would replace the earlier one.
  override protected val tokenMap = Map(
	  Lexer.TKN_EOF             -> "<end of file>",
	  Lexer.TKN_STRING          -> "<string constant>",
	  Lexer.TKN_INT             -> "<int constant>",
	  Lexer.TKN_FLOAT           -> "<float constant>",
	  Lexer.TKN_DECIMAL         -> "<decimal constant>",
	  Lexer.TKN_BOOLEAN         -> "<boolean constant>",
	  Lexer.TKN_STRING_TYP      -> "string",
	  Lexer.TKN_INT_TYP         -> "int",
	  Lexer.TKN_FLOAT_TYP       -> "float",
	  Lexer.TKN_DECIMAL_TYP    -> "decimal",
	  Lexer.TKN_BOOLEAN_TYP     -> "boolean",
	  Lexer.TKN_COUNT           -> "count",
	  Lexer.TKN_TOTAL           -> "total",
	  Lexer.TKN_COLLECT         -> "collect",
	  Lexer.TKN_AMBIG           -> "ambig",
	  Lexer.TKN_MIN             -> "min",
	  Lexer.TKN_MAX             -> "max",
	  Lexer.TKN_MODE            -> "mode",
	  Lexer.TKN_SORT            -> "sort",
	  Lexer.TKN_HEADER_SORT     -> "headersort",
	  Lexer.TKN_COUNT_DISTINCT  -> "count_distinct",
	  Lexer.TKN_HISTOGRAM       -> "histogram",
	  Lexer.TKN_ALL             -> "all",
	  Lexer.TKN_SLIDE           -> "slide",
	  Lexer.TKN_TO              -> "to",
	  Lexer.TKN_INTO            -> "into",
	  Lexer.TKN_FUN             -> "fun",
	  Lexer.TKN_LET             -> "let",
	  Lexer.TKN_DEMOTE          -> "demote",
	  Lexer.TKN_SPLIT           -> "split",
	  Lexer.TKN_RELABEL         -> "relabel",
	  Lexer.TKN_IN              -> "in",
	  Lexer.TKN_AS              -> "as",
	  Lexer.TKN_INTEROF         -> "interof",
	  Lexer.TKN_THEN            -> "then",
	  Lexer.TKN_FROM            -> "from",
	  Lexer.TKN_DOWN            -> "down",
	  Lexer.TKN_DO              -> "do",
	  Lexer.TKN_VIA             -> "via",
	  Lexer.TKN_REMOVE          -> "remove",
	  Lexer.TKN_SPREAD          -> "spread",
	  Lexer.TKN_EVEN            -> "even",
	  Lexer.TKN_RATIO           -> "ratio",
	  Lexer.TKN_REPLICATE       -> "replicate",
	  Lexer.TKN_QUERY           -> "query",
	  Lexer.TKN_PREV            -> "prev",
	  Lexer.TKN_DICE            -> "dice",
	  Lexer.TKN_FILTER          -> "filter",
	  Lexer.TKN_BY              -> "by",
	  Lexer.TKN_AND             -> "and",
	  Lexer.TKN_OR              -> "or",
	  Lexer.TKN_PLUS            -> "+",
	  Lexer.TKN_MULTIPLY        -> "*",
	  Lexer.TKN_SUBTRACT        -> "-",
	  Lexer.TKN_DIVIDE          -> "/",
	  Lexer.TKN_MOD             -> "%",
	  Lexer.TKN_DIFFERENCE      -> "\\",
	  Lexer.TKN_EQUAL           -> "=",
	  Lexer.TKN_NOT_EQUAL       -> "!=",
	  Lexer.TKN_LESS            -> "<",
	  Lexer.TKN_GREATER         -> ">",
	  Lexer.TKN_LESS_EQUAL      -> "<=",
	  Lexer.TKN_GREATER_EQUAL   -> ">=",
	  Lexer.TKN_DOT             -> ".",
	  Lexer.TKN_BANG            -> "!",
	  Lexer.TKN_LBRACE          -> "{",
	  Lexer.TKN_RBRACE          -> "}",
	  Lexer.TKN_LPAREN          -> "(",
	  Lexer.TKN_RPAREN          -> ")",
	  Lexer.TKN_LBRACKET        -> "[",
	  Lexer.TKN_RBRACKET        -> "]",
	  Lexer.TKN_HASH            -> "#",
	  Lexer.TKN_AT              -> "@",
	  Lexer.TKN_AMP             -> "&",
    Lexer.TKN_BAR             -> "|",
	  Lexer.TKN_COLON           -> ":",
	  Lexer.TKN_COMMA           -> ",",
	  Lexer.TKN_IDENT           -> "<identifier>",
	  Lexer.TKN_TILDE           -> "~",
	  Lexer.TKN_PARSE_INTERSECTION -> "$$parse-intersection$$")
}
