package com.dalbelix.generator.simple;

import com.dalbelix.generator.simple.ast.Expr;

/**
 * Looks for an expression equal to the target anywhere inside the visited expressions.
 */
public final class FindExprVisitor {

  private final Expr _target;
  private boolean _found = false;

  public FindExprVisitor(Expr target) {
    this._target = target;
  }

  public void visit(Expr e) {
    e.walk(x -> {
      if (_target.equals(x)) {
        _found = true;
      }
    });
  }

  public boolean found() {
    return _found;
  }
}
