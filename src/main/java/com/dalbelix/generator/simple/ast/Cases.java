/*
 * Represents a cases expression: key and value lists plus branches, each made of a condition
 * conjunction and an assignment conjunction. All three lists are copied as immutable lists.
 * children flattens the keys, the values and each branch's condition and assignments into one
 * list, so walks reach every part. map rebuilds the branches through Branch.map before rebuilding
 * the whole and applying f.
 */
package com.dalbelix.generator.simple.ast;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * A cases expression over the given keys: the first branch whose condition holds sets the values.
 * Printed as "cases [k1, k2] [v] { when (c1) then (a1) ; otherwise (a2) }"; a branch with an
 * empty condition is the fallback.
 */
public final class Cases extends Expr {

  public static final class Branch {
    private final ConList _condition;
    private final ConList _assignments;

    public Branch(ConList condition, ConList assignments) {
      this._condition = condition;
      this._assignments = assignments;
    }

    Branch map(UnaryOperator<Expr> f) {
      // The casts hold only while f returns a ConList for a ConList; a function that replaces a
      // whole conjunction with another kind throws ClassCastException.
      return new Branch((ConList) _condition.map(f), (ConList) _assignments.map(f));
    }

    void print(StringBuilder sb) {
      // An empty condition, such as the one simpleBranch builds from a single assignment, prints
      // as the fallback "otherwise (" with no when part.
      if (_condition.isEmpty()) {
        sb.append("otherwise (");
      } else {
        sb.append("when (");
        _condition.print(sb);
        sb.append(") then (");
      }
      _assignments.print(sb);
      sb.append(')');
    }
  }

  private final List<Expr> _keys;
  private final List<Expr> _values;
  private final List<Branch> _branches;

  public Cases(List<? extends Expr> keys, List<? extends Expr> values, List<Branch> branches) {
    this._keys = ImmutableList.copyOf(keys);
    this._values = ImmutableList.copyOf(values);
    this._branches = ImmutableList.copyOf(branches);
  }

  @Override
  public List<Expr> children() {
    ImmutableList.Builder<Expr> b = ImmutableList.builder();
    b.addAll(_keys).addAll(_values);
    for (Branch br : _branches) {
      b.add(br._condition, br._assignments);
    }
    return b.build();
  }

  @Override
  public void print(StringBuilder sb) {
    sb.append("cases [");
    printList(sb, _keys);
    sb.append("] [");
    printList(sb, _values);
    sb.append("] { ");
    for (int i = 0; i < _branches.size(); i++) {
      // The separator goes only between branches, so two branches print as "when (c) then (a) ;
      // otherwise (b)".
      if (i > 0) sb.append(" ; ");
      _branches.get(i).print(sb);
    }
    sb.append(" }");
  }

  @Override
  public Expr map(UnaryOperator<Expr> f) {
    ImmutableList.Builder<Branch> b = ImmutableList.builder();
    for (Branch br : _branches) {
      b.add(br.map(f));
    }
    return f.apply(new Cases(mapList(_keys, f), mapList(_values, f), b.build()));
  }
}
