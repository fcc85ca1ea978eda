/*
 * Represents a defaulted binding with three children, the variable, the value and the fallback,
 * printed in that order around " = " and " orelse ".
 */
package com.dalbelix.generator.simple.ast;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * "v = value orelse fallback": v takes value when it exists, otherwise fallback.
 */
public final class Orelse extends Expr {

  private final Var _var;
  private final Expr _value;
  private final Expr _fallback;

  public Orelse(Var var, Expr value, Expr fallback) {
    this._var = var;
    this._value = value;
    this._fallback = fallback;
  }

  @Override
  public List<Expr> children() {
    return ImmutableList.of(_var, _value, _fallback);
  }

  @Override
  public void print(StringBuilder sb) {
    _var.print(sb);
    sb.append(" = ");
    _value.print(sb);
    sb.append(" orelse ");
    _fallback.print(sb);
  }

  @Override
  public Expr map(UnaryOperator<Expr> f) {
    Expr v = _var.map(f);
    // When f turns the variable into something other than a Var, the original variable stays,
    // because the field must hold a Var; value and fallback take whatever f returns.
    return f.apply(new Orelse(v instanceof Var ? (Var) v : _var, _value.map(f), _fallback.map(f)));
  }
}
