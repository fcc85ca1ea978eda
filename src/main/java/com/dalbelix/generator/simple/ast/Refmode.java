/*
 * Models a refmode atom with a fixed name and two children, printed as name(entity:value); map
 * rebuilds both children before it applies f to the new node.
 */
package com.dalbelix.generator.simple.ast;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * A refmode atom "refmode(entity:value)".
 */
public final class Refmode extends Expr {

  private final String _name;
  private final Expr _entity;
  private final Expr _value;

  public Refmode(String name, Expr entity, Expr value) {
    this._name = name;
    this._entity = entity;
    this._value = value;
  }

  @Override
  public List<Expr> children() {
    // Children follow print order, with the entity before the value.
    return ImmutableList.of(_entity, _value);
  }

  @Override
  public void print(StringBuilder sb) {
    sb.append(_name).append('(');
    _entity.print(sb);
    sb.append(':');
    _value.print(sb);
    sb.append(')');
  }

  @Override
  public Expr map(UnaryOperator<Expr> f) {
    return f.apply(new Refmode(_name, _entity.map(f), _value.map(f)));
  }
}
