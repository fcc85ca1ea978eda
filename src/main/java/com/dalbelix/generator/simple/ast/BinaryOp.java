/*
 * Represents a comparison between two expressions using one of six operators, each holding its
 * printed symbol. Printing puts single spaces around the symbol, so GE between x and y gives "x >=
 * y". The children are the two sides, and map keeps the operator, maps both sides and then applies
 * f to the rebuilt node.
 */
package com.dalbelix.generator.simple.ast;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * A comparison "lhs op rhs".
 */
public final class BinaryOp extends Expr {

  /**
   * EQ prints the same "=" that Assign uses.
   */
  public enum Operator {
    EQ("="), NE("!="), GT(">"), GE(">="), LT("<"), LE("<=");

    private final String _symbol;

    Operator(String symbol) {
      this._symbol = symbol;
    }

    public String getSymbol() {
      return _symbol;
    }
  }

  private final Expr _lhs;
  private final Operator _op;
  private final Expr _rhs;

  public BinaryOp(Expr lhs, Operator op, Expr rhs) {
    this._lhs = lhs;
    this._op = op;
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
    sb.append(' ').append(_op.getSymbol()).append(' ');
    _rhs.print(sb);
  }

  @Override
  public Expr map(UnaryOperator<Expr> f) {
    return f.apply(new BinaryOp(_lhs.map(f), _op, _rhs.map(f)));
  }
}
