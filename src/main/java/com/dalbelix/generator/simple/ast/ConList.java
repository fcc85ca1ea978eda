package com.dalbelix.generator.simple.ast;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * A conjunction "e1, e2, ...". Nested conjunctions are flattened and no-ops dropped, so an empty
 * conjunction prints nothing.
 */
public final class ConList extends Expr {

  private final List<Expr> _exprs;

  public ConList(List<? extends Expr> exprs) {
    ImmutableList.Builder<Expr> b = ImmutableList.builder();
    for (Expr e : exprs) {
      if (e instanceof ConList) {
        b.addAll(((ConList) e)._exprs);
      } else if (e != null && !(e instanceof Noop)) {
        b.add(e);
      }
    }
    this._exprs = b.build();
  }

  public List<Expr> getExprs() {
    return _exprs;
  }

  public boolean isEmpty() {
    return _exprs.isEmpty();
  }

  public int size() {
    return _exprs.size();
  }

  /**
   * A new conjunction of this one followed by other.
   */
  public ConList union(Expr other) {
    return new ConList(ImmutableList.of(this, other));
  }

  @Override
  public List<Expr> children() {
    return _exprs;
  }

  @Override
  public void print(StringBuilder sb) {
    printLines(sb, ", ");
  }

  /**
   * Prints the conjuncts with the given separator; disjunctions are parenthesized.
   */
  public void printLines(StringBuilder sb, String separator) {
    for (int i = 0; i < _exprs.size(); i++) {
      if (i > 0) sb.append(separator);
      _exprs.get(i).print(sb);
    }
  }

  @Override
  public Expr map(UnaryOperator<Expr> f) {
    return f.apply(new ConList(mapList(_exprs, f)));
  }
}
