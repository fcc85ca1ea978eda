/*
 * Supplies the recursive descent for the rewriting strategies. Each override rebuilds a node from
 * its children, passing each child back through rewriteExpr and keeping the node's other fields,
 * sig and annotations. Because rewriteExpr is dynamically dispatched, a subclass that overrides it
 * sees every child, so its pre- or post-processing decides whether rewriting runs top-down or
 * bottom-up.
 */
package com.dalbelix.bloxweb.measure.rewriting

import com.dalbelix.bloxweb.measure.cubiql.Core

abstract class Strategy extends Rewrite {

  override 
  def rewriteWiden(e: Core.Widen): Core.Expr = {
    Core.Widen(rewriteExpr(e.expr), e.point, e.sig, e.annotations)
  }

  override 
  def rewriteAggregation(e: Core.Aggregation): Core.Expr = {
    // Only the inner expression is rewritten; method and groupings are carried over unchanged.
    Core.Aggregation(e.method, rewriteExpr(e.expr), e.groupings, e.sig, e.annotations)
  }

  override 
  def rewriteDice(e: Core.Dice): Core.Expr = {
    // Both the diced expression and each dicer go through rewriteExpr.
    Core.Dice(rewriteExpr(e.expr), e.dicers.map(rewriteExpr), e.disj, e.sig, e.annotations)
  }

  override 
  def rewriteFilter(e: Core.Filter): Core.Expr = {
    // Each comparison is rebuilt with its op kept and only its operand expression rewritten.
    val rconds = e.comps.map{ abs => 
      Core.Filter.Comparison(abs.op, rewriteExpr(abs.expr))
    }
    Core.Filter(rewriteExpr(e.expr), rconds, e.disj, e.sig, e.annotations)
  }

  override
  def rewriteComposite(e: Core.Composite): Core.Expr = {
    Core.Composite(e.op, e.exprs.map(rewriteExpr), e.sig, e.annotations)
  }

  override
  def rewriteOpApply(e: Core.OpApply): Core.Expr = {
    Core.OpApply(e.op, e.exprs.map(rewriteExpr), e.sig, e.annotations)
  }

  override
  def rewriteDrop(e: Core.Drop): Core.Expr = {
    Core.Drop(rewriteExpr(e.expr), e.sig, e.annotations)
  }

  override
  def rewritePrev(e: Core.Prev): Core.Expr = {
    Core.Prev(rewriteExpr(e.expr), e.sig, e.annotations)
  }

  override
  def rewriteDelta(e: Core.Delta): Core.Expr = {
    Core.Delta(e.delta, rewriteExpr(e.expr), e.sig, e.annotations)
  }

  override
  def rewriteDemote(e: Core.Demote): Core.Expr = {
    Core.Demote(rewriteExpr(e.expr), e.label, e.sig, e.annotations)
  }

  override
  def rewritePromote(e: Core.Promote): Core.Expr = {
    Core.Promote(rewriteExpr(e.expr), e.label, e.sig, e.annotations)
  }

  override
  def rewriteDifference(e: Core.Difference): Core.Expr = {
    Core.Difference(rewriteExpr(e.left), rewriteExpr(e.right), e.sig, e.annotations)
  }

  override
  def rewriteSplit(e: Core.Split): Core.Expr = {
    Core.Split(e.map, rewriteExpr(e.expr), e.sig, e.annotations)
  }

  override
  def rewriteRelabel(e: Core.Relabel): Core.Expr = {
    Core.Relabel(e.map, rewriteExpr(e.expr), e.sig, e.annotations)
  }

  /**
   * ParamMetric is returned as it is, without any descent.
   */
  override
  def rewriteParamMetric(e: Core.ParamMetric): Core.Expr = e

  override
  def rewriteCast(e: Core.Cast): Core.Expr = {
    Core.Cast(rewriteExpr(e.expr), e.typ, e.sig, e.annotations)
  }
}
