/*
 * Runs every added rewrite on a node, first to last, each one receiving the previous one's output,
 * then hands the result to the inherited rewriteExpr, so any walk into children starts from the
 * already rewritten parent.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;

public class TopDownStrategy extends Strategy {
  private final boolean _log;

  public TopDownStrategy(Environment env, boolean log) {
    super(env);
    _log = log;
  }

  public TopDownStrategy(Environment env) {
    this(env, false);
  }

  @Override
  public MeasureExpr rewriteExpr(MeasureExpr expr) throws Exception {
    MeasureExpr current = expr;
    for(Rewrite r : _rewrites) {
      current = r.rewriteExpr(current);
    }
    return super.rewriteExpr(current);
  }
}
