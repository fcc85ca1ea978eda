/*
 * Desugars surface expressions against one environment, or desugars them, wraps them as an AltExpr
 * and runs the optimizer with a chosen rewrite set, returning the optimized surface form; the
 * desugarer and optimizer are built once per instance.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.bloxweb.measure._
import com.dalbelix.bloxweb.measure.surface.Desugarer
import com.dalbelix.bloxweb.measure.optimization.IOptimizer
import com.dalbelix.bloxweb.measure.rewriting.alt.AltExpr

/**
 * Applies desugaring and optimization based on a given environment
 */
case class DesugaringOptimizer(private val env: Environment) {
  import Surface._
  import Optimizer._
  type SExpr = Surface.Expr

  private val desugarer = new Desugarer(env)
  private val optimizer = IOptimizer(env)

  def desugar(expr: SExpr): SExpr = {
    desugarer.desugar(expr)
  }

  def optimize(expr: SExpr, rewriteSet: RewriteSet = FullRewrites): SExpr = {
    val dExpr = desugarer.desugar(expr)
    val aExpr = AltExpr(dExpr)(env)
    optimizer.optimize(aExpr, rewriteSet).surface
  }

  /**
   * Same pipeline as optimize, but the optimizer step goes through the implicit OptimizerCache.
   */
  def cacheOptimize(expr: SExpr, rewriteSet: RewriteSet = FullRewrites)
    (implicit cache: OptimizerCache): SExpr =
  {
    val dExpr = desugarer.desugar(expr)
    val aExpr = AltExpr(dExpr)(env)
    optimizer.cacheOptimize(aExpr, rewriteSet).surface
  }

}
