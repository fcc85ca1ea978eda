/*
 * Holds a line comment's text. print prefixes every line of the text with "// ", while toString
 * prefixes only the first, so the two differ when the text has line breaks.
 */
package com.dalbelix.generator.simple.ast;

/**
 * A line comment "// text".
 */
public final class Comment implements Clause {

  private final String _text;

  public Comment(String text) {
    this._text = text;
  }

  public String getText() {
    return _text;
  }

  @Override
  public void print(StringBuilder sb) {
    sb.append("// ").append(_text.replace("\n", "\n// "));
  }

  @Override
  public String toString() {
    return "// " + _text;
  }
}
