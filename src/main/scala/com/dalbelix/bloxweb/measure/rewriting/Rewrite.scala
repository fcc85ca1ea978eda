/*
 * Dispatches a Core expression to a per-kind hook by its runtime class. Every hook returns its
 * node unchanged, so a subclass overrides only the kinds it transforms. Nothing here recurses into
 * children; Strategy adds that by rebuilding nodes through rewriteExpr.
 */
package com.dalbelix.bloxweb.measure.rewriting

import com.dalbelix.bloxweb.measure.cubiql.Core

abstract class Rewrite {

  /**
   * The match has no default case, so a Core.Expr subtype missing from this list fails with a
   * MatchError rather than passing through. Each case narrows the type, so the hook receives the
   * specific node class.
   */
  def rewriteExpr(expr: Core.Expr): Core.Expr = {
    expr match {
      case e: Core.Widen => rewriteWiden(e)
      case e: Core.Metric => rewriteMetric(e)
      case e: Core.Aggregation => rewriteAggregation(e)
      case e: Core.Dice => rewriteDice(e)
      case e: Core.Filter => rewriteFilter(e)
      case e: Core.Composite => rewriteComposite(e)
      case e: Core.Attribute => rewriteAttribute(e)
      case e: Core.OpApply => rewriteOpApply(e)
      case e: Core.Drop => rewriteDrop(e)
      case e: Core.Prev => rewritePrev(e)
      case e: Core.Delta => rewriteDelta(e)
      case e: Core.Demote => rewriteDemote(e)
      case e: Core.Promote => rewritePromote(e)
      case e: Core.Difference => rewriteDifference(e)
      case e: Core.Split => rewriteSplit(e)
      case e: Core.Relabel => rewriteRelabel(e)
      case e: Core.Param => rewriteParam(e)
      case e: Core.ParamMetric => rewriteParamMetric(e)
      case e: Core.Literal => rewriteLiteral(e)
      case e: Core.Cast => rewriteCast(e)
      case e: Core.Override => rewriteOverride(e)
    }
  }

  /**
   * This identity default is shared by every hook below. Strategy keeps the defaults for Metric,
   * Attribute, Param, Literal and Override, so those nodes come back as they are.
   */
  def rewriteWiden(expr: Core.Widen): Core.Expr = expr
  
  def rewriteMetric(expr: Core.Metric): Core.Expr = expr
  
  def rewriteAggregation(expr: Core.Aggregation): Core.Expr = expr
  
  def rewriteDice(expr: Core.Dice): Core.Expr = expr
  
  def rewriteFilter(expr: Core.Filter): Core.Expr = expr
  
  def rewriteComposite(expr: Core.Composite): Core.Expr = expr
  
  def rewriteAttribute(expr: Core.Attribute): Core.Expr = expr
  
  def rewriteOpApply(expr: Core.OpApply): Core.Expr = expr
  
  def rewriteDrop(expr: Core.Drop): Core.Expr = expr
  
  def rewritePrev(expr: Core.Prev): Core.Expr = expr
  
  def rewriteDelta(expr: Core.Delta): Core.Expr = expr
  
  def rewriteDemote(expr: Core.Demote): Core.Expr = expr
  
  def rewritePromote(expr: Core.Promote): Core.Expr = expr
  
  def rewriteDifference(expr: Core.Difference): Core.Expr = expr
  
  def rewriteSplit(expr: Core.Split): Core.Expr = expr
  
  def rewriteRelabel(expr: Core.Relabel): Core.Expr = expr
  
  def rewriteParam(expr: Core.Param): Core.Expr = expr
  
  def rewriteParamMetric(expr: Core.ParamMetric): Core.Expr = expr
  
  def rewriteLiteral(expr: Core.Literal): Core.Expr = expr
  
  def rewriteCast(expr: Core.Cast): Core.Expr = expr
  
  def rewriteOverride(expr: Core.Override): Core.Expr = expr
}
