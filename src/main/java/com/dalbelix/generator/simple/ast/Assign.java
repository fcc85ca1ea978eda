/*
 * Holds an equality of two expressions, printed as lhs, " = ", rhs. map rebuilds the node from
 * mapped sides and only then passes it to f, so f sees children that are already transformed.
 */
package com.dalbelix.generator.simple.ast;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * A functional assignment or equality "lhs = rhs", typically "f[k] = v".
 */
public final class Assign extends Expr {

  private final Expr _lhs;
  private final Expr _rhs;

  public Assign(Expr lhs, Expr rhs) {
    this._lhs = lhs;
    this._rhs = rhs;
  }

  public Expr getLhs() {
    return _lhs;
  }

  public Expr getRhs() {
    return _rhs;
  }

  @Override
  public List<Expr> children() {
    return ImmutableList.of(_lhs, _rhs);
  }

  @Override
  public void print(StringBuilder sb) {
    _lhs.print(sb);
    sb.append(" = ");
    _rhs.print(sb);
  }

  @Override
  public Expr map(UnaryOperator<Expr> f) {
    // The order is bottom-up: lhs first, then rhs, then the new Assign itself.
    return f.apply(new Assign(_lhs.map(f), _rhs.map(f)));
  }
}
