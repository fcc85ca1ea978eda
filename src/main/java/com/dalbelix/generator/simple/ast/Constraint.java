package com.dalbelix.generator.simple.ast;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

/**
 * "lhs -> rhs." A constraint with an empty right-hand side prints as "lhs -> ." and only declares
 * the predicates of its left-hand side.
 */
public final class Constraint implements Clause {

  private final ConList _lhs;
  private final ConList _rhs;

  public Constraint(ConList lhs, ConList rhs) {
    this._lhs = lhs;
    this._rhs = rhs;
  }

  public ConList getLhs() {
    return _lhs;
  }

  public ConList getRhs() {
    return _rhs;
  }

  /**
   * A new constraint whose right-hand side is the given conjuncts.
   */
  public Constraint implies(Expr... rhs) {
    return implies(Arrays.asList(rhs));
  }

  public Constraint implies(List<? extends Expr> rhs) {
    return new Constraint(_lhs, new ConList(ImmutableList.<Expr>builder().add(_rhs).addAll(rhs).build()));
  }

  @Override
  public void print(StringBuilder sb) {
    _lhs.print(sb);
    sb.append(" -> ");
    _rhs.print(sb);
    sb.append('.');
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    print(sb);
    return sb.toString();
  }
}
