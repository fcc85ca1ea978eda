/*
 * Replaces each Var equal to _from with _to throughout an expression tree, using Expr.map so that
 * every rebuilt node is tested.
 */
package com.dalbelix.generator.simple;

import com.dalbelix.generator.simple.ast.ConList;
import com.dalbelix.generator.simple.ast.Expr;
import com.dalbelix.generator.simple.ast.Var;

import java.util.List;

/**
 * Replaces every occurrence of one variable by another.
 */
public final class RenameVarRefactoring {

  private final Var _from;
  private final Var _to;

  public RenameVarRefactoring(Var from, Var to) {
    this._from = from;
    this._to = to;
  }

  public Expr refactor(Expr e) {
    return e.map(x -> _from.equals(x) ? _to : x);
  }

  public ConList refactor(List<? extends Expr> exprs) {
    // The ConList wrapper flattens nested conjunctions and drops no-ops first; the cast relies on
    // the rebuilt ConList not being equal to _from.
    return (ConList) refactor(new ConList(exprs));
  }
}
