/*
 * A base for composite rewrites: rewriteComposite passes the expression to the subclass's optimize
 * only when AnalysisCompat.isCommutativeFilterSet accepts it, and otherwise returns it unchanged.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;

public abstract class OptimizeCommutativeFilterSet extends Rewrite {

  public OptimizeCommutativeFilterSet(Environment env) { super(env); }

  @Override
  protected MeasureExpr rewriteComposite(MeasureExpr expr)
      throws InvalidRequestException {
    assert expr != null;

    if (AnalysisCompat.isCommutativeFilterSet(expr, _env)) {
      return optimize(expr);
    }

    return expr;
  }

  /**
   * Called only after the commutative-filter-set check has passed, so implementations may rely on
   * that shape.
   */
  protected abstract MeasureExpr optimize(MeasureExpr expr)
      throws InvalidRequestException;
}
