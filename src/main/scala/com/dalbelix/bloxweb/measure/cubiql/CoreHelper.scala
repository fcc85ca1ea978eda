package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.semantic._
import Core._

/** Provides helper functions for core expressions */
object CoreHelper {

  /** Computes the point for the given expression with hierarchies converted */
  def pointWithHierarchies(expr: Expr)(implicit env: Environment): Point =
    // Converts to surface form first so that hierarchies are expanded before the point is
    // computed.
    Analysis.point(Core2Surface.convert(expr))

  /** Computes the groupings needed to aggregate from the given expression point
    * to the given level-set point */
  def intersectionToGrouping(exprPoint: Point, aggPoint: Point) = {
    // Only labels of the expression point that the target lacks or holds at another level need a
    // grouping; labels found only in aggPoint are ignored.
    for(label <- exprPoint.levels.keySet.toList 
        if !aggPoint.levels.contains(label) || 
           aggPoint.levels(label) != exprPoint.levels(label))
    yield { 
      if(aggPoint.levels.contains(label)) {
        val thatALevel = aggPoint.levels(label)
        Aggregation.Grouping.Map(LabeledLevel(label, thatALevel))
      } else {
        // A label missing from the target point is rolled up completely.
        Aggregation.Grouping.All(label)
      }
    }
  }

  /** Wraps the given expression with a cube aggregation that rolls up to the 
    * given level-set point */
  def aggregateToLevel(
    expr: Expr, 
    exprPoint: Point, 
    aggPoint: Point, 
    method:Aggregation.Method.T)
    (implicit env: Environment): Expr = {

    val groupings = intersectionToGrouping(exprPoint, aggPoint)
    val aggregateSig = CoreConversion.sigForAggregation(method, expr, 
      groupings).force
    Aggregation(method, expr, groupings, aggregateSig, Annotations.empty)
  }

  /** Does the given primitive aggregation method act as the identity on 
    * singleton sets of the given base type? */
  def actsAsIdentityOnSingleton(
    method: Aggregation.Method.Primitive, 
    base: Types.T): Boolean = method match 
  {
    // Total is identity only on numeric types, not on Boolean; Collect is identity for every base
    // type.
    case Aggregation.Method.Total | Aggregation.Method.Min | 
         Aggregation.Method.Max if base.isNumeric => true
    case Aggregation.Method.Min | 
         Aggregation.Method.Max if base == Types.Boolean => true
    case Aggregation.Method.Collect => true
    case _ => false
  }

  /** Computes the point that is reachable from the start point by stepping
    * only along the levels of the destination point */
  def stepTo(expr: Expr, start: Point, dest: Point)
    (implicit env: Environment): Option[Point] =
  {
    start.stepTo(dest, CoreAnalysis.unwindOrder(expr, dest, env))
  }

  /** Converts the given constant to a core expression */
  def constantToLiteral(constant: Constant, 
    annots: Annotations = Annotations.empty): Literal =
  {
    // A constant has no dimensions, so it sits at the top point with an empty key order and one
    // row holding one value.
    val bsig = Signature.singleValued(Point.top, constant.typ)
    Literal(KeyOrder.empty, List(List(constant)), bsig, annots)
  }

}
