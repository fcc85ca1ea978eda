/*
 * Wraps one expression in a negation; print decides from the operand's type whether parentheses
 * are needed, and map rebuilds bottom-up.
 */
package com.dalbelix.generator.simple.ast;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Negation. Atoms, deltas and functional assignments print as "!e", anything else as "!(e)".
 */
public final class Not extends Expr {

  private final Expr _expr;

  public Not(Expr expr) {
    this._expr = expr;
  }

  public Expr getExpr() {
    return _expr;
  }

  @Override
  public List<Expr> children() {
    return ImmutableList.of(_expr);
  }

  @Override
  public void print(StringBuilder sb) {
    // An Assign counts as bare only when its left side is a Fun; any other Assign, and
    // conjunctions or other nodes, print as "!(e)".
    boolean bare = _expr instanceof Atom || _expr instanceof Delta ||
        (_expr instanceof Assign && ((Assign) _expr).getLhs() instanceof Fun);
    sb.append('!');
    if (!bare) sb.append('(');
    _expr.print(sb);
    if (!bare) sb.append(')');
  }

  @Override
  public Expr map(UnaryOperator<Expr> f) {
    return f.apply(new Not(_expr.map(f)));
  }
}
