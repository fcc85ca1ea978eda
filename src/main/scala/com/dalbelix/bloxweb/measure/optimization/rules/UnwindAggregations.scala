/*
 * Rewrites an aggregation over a materialized input so that it first aggregates to an intermediate
 * point and then climbs to the target point through a chain of further aggregations.
 * chooseInnermostAgg picks the intermediate point, and buildAggregationChain adds the remaining
 * steps. Slide groupings and the Collect, Sort and HeaderSort methods are left as they are.
 */
package com.dalbelix.bloxweb.measure.optimization.rules

import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.QueryUtils._
import com.dalbelix.bloxweb.measure.cubiql.Core._
import com.dalbelix.bloxweb.measure.cubiql.CoreAnalysis._
import com.dalbelix.bloxweb.measure.cubiql.CoreHelper._
import com.dalbelix.bloxweb.measure.rewriting.Rewrite
import com.dalbelix.bloxweb.measure.semantic.Point
import com.dalbelix.common.relationship.{Incomparable, LessThan}

/**
 * Convert aggregations that require totals into multiple aggregations with just
 * total aggregations.
 */
class UnwindAggregations(env: Environment) extends Rewrite {

  import Aggregation.Method._
  import Aggregation.Grouping._

  override def rewriteAggregation(aggExpr: Aggregation): Expr = aggExpr match {
    case Aggregation(meth, expr, groupings, _, _) =>
      // check for a rewrite
      val rewrite = isValueMaterialized(expr, env) &&
        groupings.forall(!_.isInstanceOf[Slide]) &&
        meth != Collect && meth != Sort && !meth.isInstanceOf[HeaderSort]

      // Returning the aggregation unchanged makes this rule a no-op for inputs it cannot split.
      if (!rewrite) aggExpr
      else {
        val aggPoint = pointWithHierarchies(aggExpr)(env)
        val exprPoint = expr.sig.point.forgetHierarchies

        // Equal points leave nothing between input and target to unwind.
        if (aggPoint == exprPoint) aggExpr
        else {
          // A Histogram target carries an extra Histogram.label dimension at the level of the
          // value's type. The intermediate point is therefore chosen without that dimension and
          // then extended with it again.
          val optDesiredPoint = if (meth == Histogram) {
            expr.sig.scalarType match {
              case Some(typ) =>
                val level = env.model.levelFromType(typ)
                val basicAggPoint = aggPoint.project(Histogram.label)

                // No intermediate step exists when the input already sits at the projected target.
                if (exprPoint == basicAggPoint) None
                else chooseInnermostAgg(expr, basicAggPoint)
                  .map(bdp => bdp.extend(Histogram.label, level))

              case None => chooseInnermostAgg(expr, aggPoint)
            }
          } else chooseInnermostAgg(expr, aggPoint)

          optDesiredPoint match {
            case None => aggExpr
            case Some(desiredPoint) =>
              if (desiredPoint == aggPoint) aggExpr
              else {
                val aggedExpr = aggregateToLevel(expr, exprPoint, desiredPoint,
                  meth)(env)

                // Later steps combine partial counts or histograms, so they use Total instead of
                // re-counting.
                val unwindMethod = meth match {
                  case Count => Total
                  case Histogram => Total
                  case _ => meth
                }

                // possibly build a chain of unwound aggregations
                buildAggregationChain(aggedExpr, desiredPoint, aggPoint,
                  unwindMethod)
              }
          }
        }
      }
    case _ => aggExpr
  }

  private def chooseInnermostAgg(expr: Expr, aggPoint: Point): Option[Point] = {
    val exprPoint = expr.sig.point.forgetHierarchies
    val dicePoint = pointAgg(expr)
    val lubPoint = exprPoint.lub(dicePoint)

    // This takes the input point over the least upper bound of the input point and the dicing
    // point.
    val firstChoice = exprPoint.over(lubPoint)

    // When that leaves the input point unchanged, the rule takes a single step towards the target,
    // and a missing step is an error.
    if (exprPoint == firstChoice)
      stepTo(expr, exprPoint, aggPoint)(env) match {
        case Some(p) => Some(p)
        case None => throw exceptionResponse(s"Can't step from $exprPoint " +
          s"to $aggPoint for $expr")
      }
    else {
      val secondChoice = aggPoint.glb(firstChoice)

      // return second choice if it moves the aggregation point down and it
      // is comparable with the aggregation point
      if (exprPoint < secondChoice &&
        secondChoice.compareOrdered(aggPoint) != Incomparable)
        Some(secondChoice)
      else None
    }
  }

  private def buildAggregationChain(expr: Expr, exprPoint: Point,
    aggPoint: Point, method: Aggregation.Method.T): Expr = {
    var loopExpr = expr
    var deltaPoint = pointWithHierarchies(loopExpr)(env)
    var loopPoint = exprPoint

    // Each pass steps from the current point towards the target and aggregates one level, until
    // the point is no longer strictly below the target. The call to get throws if no step exists.
    // deltaPoint starts with hierarchies, while loopPoint starts at the hierarchy-free exprPoint.
    while(loopPoint.compareOrdered(aggPoint) == LessThan) {
      deltaPoint = stepTo(loopExpr, deltaPoint, aggPoint)(env).get
      loopExpr = aggregateToLevel(loopExpr, loopPoint, deltaPoint, method)(env)
      loopPoint = deltaPoint
    }

    loopExpr
  }
}
