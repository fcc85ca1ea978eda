/*
 * Desugars surface expressions by running fixed pipelines of rewrite rules built from the
 * Rewriting combinators, with each rule sharing one Environment. desugar runs the full pipeline
 * and then a sanity-check pass; the two narrower entry points run only the aggregate-related
 * rules.
 */
package com.dalbelix.bloxweb.measure.surface

import com.dalbelix.bloxweb.measure.cubiql.Surface
import com.dalbelix.bloxweb.measure.surface.rewriting.Rewriting

import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.surface.desugar._

class Desugarer(env: Environment) {
  import Rewriting._

  private object Rewrites {
    /**
     * Stages run in order: top-down substitution, disjunction normalization, a repeated top-down
     * pass over metric unwrapping, application reduction, intersection and abs rewrites, then
     * bottom-up aggregate desugaring and bottom-up normalizations.
     */
    val desugarings:
      Rewriting.Chain =
    
      new Rewriting.Chain(
        new TopDown(new Basic(new ExprSubstRewrite(env))),
        new TopDown(new Chain(new Basic(new NormalizeDisjunctions))),
        new Repeat(new TopDown(new Chain(
          new Basic(new UnwrapMetric(env)),
          new Repeat(new Basic(new ReduceApplication(env))),
          new Basic(new IntersectionRewrite(env)),
          new Basic(new BareAbsRewrite(env))))),

        new BottomUp(new Chain(
          new Basic(new DesugarAggAtInter(env)),
          new Basic(new DesugarAggNamed(env)),
          new Basic(new DesugarAggComposite(env)))),
        new BottomUp(new Basic(
          new NormalizeMode(env),
          new NormalizeAverage(env),
          new NormalizeAmbig(env),
          new NormalizeCountDistinct)))

    val desugaringsAggComposite:
      Rewriting.BottomUp =
    
      new Rewriting.BottomUp(new Rewriting.Chain(
        new Basic(new DesugarAggComposite(env))))

      // Unlike the main pipeline, this runs the intersection rewrite in the same single bottom-up
      // pass as the aggregate rules.
      val desugaringsInterOfandAgg:
      Rewriting.BottomUp =

      new Rewriting.BottomUp(new Rewriting.Chain(
        new Basic(new IntersectionRewrite(env)),
        new Basic(new DesugarAggAtInter(env)),
        new Basic(new DesugarAggNamed(env)),
        new Basic(new DesugarAggComposite(env))))

    val sanityChecks:
      Rewriting.TopDown =

      new Rewriting.TopDown(new Rewriting.Basic(new TrapEvaders))
  }
  
  def desugar(expr: Surface.Expr): Surface.Expr = {
    val dExpr = Rewrites.desugarings.rewrite(expr)

    // The returned tree is discarded, so this pass can affect the outcome only through TrapEvaders
    // itself, such as by throwing.
    Rewrites.sanityChecks.rewrite(dExpr)

    dExpr
  }

  def desugarAggComposite(expr: Surface.Expr): Surface.Expr = {
    Rewrites.desugaringsAggComposite.rewrite(expr)
  }

  def desugarInterOfandAgg(expr: Surface.Expr): Surface.Expr = {
    Rewrites.desugaringsInterOfandAgg.rewrite(expr)
  }
}
