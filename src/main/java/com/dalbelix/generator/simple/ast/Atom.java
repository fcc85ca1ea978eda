/*
 * Represents a predicate applied to arguments, printed as the name followed by the arguments in
 * parentheses. The arguments are copied into an immutable list at construction and also serve as
 * the node's children for walks and maps.
 */
package com.dalbelix.generator.simple.ast;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * A predicate atom "name(a1, a2)".
 */
public final class Atom extends Expr {

  private final String _name;
  private final List<Expr> _args;

  public Atom(String name, List<? extends Expr> args) {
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
    sb.append(_name).append('(');
    printList(sb, _args);
    sb.append(')');
  }

  @Override
  public Expr map(UnaryOperator<Expr> f) {
    // The name is kept; only the arguments go through f.
    return f.apply(new Atom(_name, mapList(_args, f)));
  }
}
