/*
 * Declares the one call a lexer offers: yylex, returning the next Symbol.
 */
package com.dalbelix.bloxweb.measure.parser;

import java.io.IOException;

public interface JFlexLexer
{
  public Symbol yylex() throws IOException;
}
