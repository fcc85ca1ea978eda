/*
 * Represents a delta atom as an immutable node: the kind supplies the prefix symbol, and one inner
 * expression follows it as the node's only child.
 */
package com.dalbelix.generator.simple.ast;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * A delta atom: insert "+e", delete "-e" or upsert "^e", where e is an atom or a functional
 * assignment.
 */
public final class Delta extends Expr {

  /**
   * Each kind carries the one-character prefix that print writes before the inner expression.
   */
  public enum Kind {
    INSERT("+"), DELETE("-"), UPSERT("^");

    private final String _symbol;

    Kind(String symbol) {
      this._symbol = symbol;
    }

    public String getSymbol() {
      return _symbol;
    }
  }

  private final Kind _kind;
  private final Expr _expr;

  public Delta(Kind kind, Expr expr) {
    this._kind = kind;
    this._expr = expr;
  }

  public Kind getKind() {
    return _kind;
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
    sb.append(_kind.getSymbol());
    _expr.print(sb);
  }

  @Override
  public Expr map(UnaryOperator<Expr> f) {
    // The inner expression is mapped first, then the rebuilt delta goes to f, so f sees children
    // that are already mapped.
    return f.apply(new Delta(_kind, _expr.map(f)));
  }
}
