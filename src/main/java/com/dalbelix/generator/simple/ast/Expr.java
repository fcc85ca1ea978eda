package com.dalbelix.generator.simple.ast;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/**
 * Base type of every logic expression. Expressions are immutable and compare by their printed
 * text, so equal expressions can serve as map and set keys.
 */
public abstract class Expr {

  /**
   * Appends the logic source text of this expression.
   */
  public abstract void print(StringBuilder sb);

  /**
   * Direct sub-expressions, in print order.
   */
  public List<Expr> children() {
    return Collections.emptyList();
  }

  /**
   * Rebuilds this expression with f applied bottom-up to every node.
   */
  public abstract Expr map(UnaryOperator<Expr> f);

  /**
   * Calls f on this expression and every sub-expression, parents first.
   */
  public final void walk(Consumer<Expr> f) {
    f.accept(this);
    for (Expr child : children()) {
      child.walk(f);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    print(sb);
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && o.toString().equals(toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  static void printList(StringBuilder sb, List<? extends Expr> l) {
    for (int i = 0; i < l.size(); i++) {
      if (i > 0) sb.append(", ");
      l.get(i).print(sb);
    }
  }

  @SuppressWarnings("unchecked")
  static <T extends Expr> List<T> mapList(List<T> l, UnaryOperator<Expr> f) {
    com.google.common.collect.ImmutableList.Builder<T> b = com.google.common.collect.ImmutableList.builder();
    for (T e : l) {
      b.add((T) e.map(f));
    }
    return b.build();
  }
}
