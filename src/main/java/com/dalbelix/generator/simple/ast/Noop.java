package com.dalbelix.generator.simple.ast;

import java.util.function.UnaryOperator;

/**
 * Stands for nothing: dropped from conjunctions, disjunctions and clause lists.
 */
public final class Noop extends Expr implements Clause {

  public static final Noop INSTANCE = new Noop();

  private Noop() {
  }

  @Override
  public void print(StringBuilder sb) {
  }

  @Override
  public Expr map(UnaryOperator<Expr> f) {
    return this;
  }
}
