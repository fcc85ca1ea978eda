/*
 * Defines the optimizer contract over AltExpr and a factory that picks the implementation from the
 * MeasureState.optimizer setting. Callers build through IOptimizer(env), then call optimize or
 * cacheOptimize, which also takes an implicit OptimizerCache.
 */
package com.dalbelix.bloxweb.measure.optimization

import com.dalbelix.bloxweb.measure
import measure._
import measure.cubiql._
import measure.cubiql.Optimizer.RewriteSet
import measure.rewriting.alt._

abstract class IOptimizer {
  def optimize(expr: AltExpr, rewriteSet: RewriteSet): AltExpr
  def cacheOptimize(expr: AltExpr, rewriteSet: RewriteSet)
                   (implicit cache: OptimizerCache): AltExpr
}

object IOptimizer {
  def apply(env: Environment): IOptimizer =
    // Only these five strings are matched; any other setting throws a MatchError.
    MeasureState.optimizer match {
      case "legacy" => new Optimizer(env)
      case "prefer-java" => new AltOptimizer(env, rewriting.alt.ProtoFlavor)
      case "prefer-scala" => new AltOptimizer(env, rewriting.alt.CubiqlFlavor)
      case "compare-steps" => new AltOptimizer(env, CompareFlavor)
      case "compare-whole" => new OptimizerCompareWhole(env)
    }
}
