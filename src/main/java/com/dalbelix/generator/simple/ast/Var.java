package com.dalbelix.generator.simple.ast;

import java.util.function.UnaryOperator;

/**
 * A logic variable, printed as its name. "_" is the anonymous variable. Quoted or numeric names
 * print as the constants they spell.
 */
public final class Var extends Expr {

  private final String _name;

  public Var(String name) {
    this._name = name;
  }

  public String getName() {
    return _name;
  }

  /**
   * Whether the name spells a constant ("text", 12, true) rather than a variable.
   */
  public boolean isConstant() {
    if (_name.isEmpty()) return true;
    char c = _name.charAt(0);
    return c == '"' || c == '-' || Character.isDigit(c) || "true".equals(_name) || "false".equals(_name);
  }

  public boolean isAnonymous() {
    return "_".equals(_name);
  }

  @Override
  public void print(StringBuilder sb) {
    sb.append(_name);
  }

  @Override
  public Expr map(UnaryOperator<Expr> f) {
    return f.apply(this);
  }
}
