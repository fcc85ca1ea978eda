/*
 * Holds a disjunction as an immutable list that drops null and Noop members when it is built, and
 * prints the members separated by " ; " inside one pair of parentheses.
 */
package com.dalbelix.generator.simple.ast;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * A disjunction, printed parenthesized: "(e1 ; (e2, e3))".
 */
public final class DisList extends Expr {

  private final List<Expr> _exprs;

  public DisList(List<? extends Expr> exprs) {
    ImmutableList.Builder<Expr> b = ImmutableList.builder();
    for (Expr e : exprs) {
      if (e != null && !(e instanceof Noop)) {
        b.add(e);
      }
    }
    this._exprs = b.build();
  }

  public List<Expr> getExprs() {
    return _exprs;
  }

  @Override
  public List<Expr> children() {
    return _exprs;
  }

  @Override
  public void print(StringBuilder sb) {
    sb.append('(');
    for (int i = 0; i < _exprs.size(); i++) {
      if (i > 0) sb.append(" ; ");
      Expr e = _exprs.get(i);
      // A conjunction of two or more members gets its own parentheses, so (a ; (b, c)) keeps b and
      // c together, while a one-member ConList prints bare.
      boolean paren = e instanceof ConList && ((ConList) e).size() > 1;
      if (paren) sb.append('(');
      e.print(sb);
      if (paren) sb.append(')');
    }
    sb.append(')');
  }

  @Override
  public Expr map(UnaryOperator<Expr> f) {
    return f.apply(new DisList(mapList(_exprs, f)));
  }
}
