package com.dalbelix.generator.simple.ast;

import java.util.function.UnaryOperator;

/**
 * A constant printed verbatim, such as 0, 0.0f, true or "text".
 */
public final class Literal extends Expr {

  private final String _text;

  public Literal(String text) {
    this._text = text;
  }

  public String getText() {
    return _text;
  }

  /**
   * The literal "_" stands for any value.
   */
  public boolean isAnonymous() {
    return "_".equals(_text);
  }

  /**
   * A double-quoted string literal; backslashes and double quotes are escaped.
   */
  public static Literal quoted(String s) {
    return new Literal("\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
  }

  @Override
  public void print(StringBuilder sb) {
    sb.append(_text);
  }

  @Override
  public Expr map(UnaryOperator<Expr> f) {
    return f.apply(this);
  }
}
