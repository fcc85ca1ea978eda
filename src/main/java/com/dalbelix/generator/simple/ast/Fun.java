/*
 * Models a functional application as a name followed by bracketed, comma-separated key
 * expressions; the keys are copied into an immutable list and are the node's only children.
 */
package com.dalbelix.generator.simple.ast;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * A functional application "name[k1, k2]". With no keys it reads a scalar: "name[]".
 */
public final class Fun extends Expr {

  private final String _name;
  private final List<Expr> _args;

  public Fun(String name, List<? extends Expr> args) {
    this._name = name;
    this._args = ImmutableList.copyOf(args);
  }

  public String getName() {
    return _name;
  }

  public List<Expr> getArgs() {
    return _args;
  }

  @Override
  public List<Expr> children() {
    return _args;
  }

  @Override
  public void print(StringBuilder sb) {
    sb.append(_name).append('[');
    printList(sb, _args);
    sb.append(']');
  }

  @Override
  public Expr map(UnaryOperator<Expr> f) {
    // Each key is mapped first, then f is applied to the new node; the name is never changed.
    return f.apply(new Fun(_name, mapList(_args, f)));
  }
}
