/*
 * Turns an aggregation at an intersection into an ordinary aggregation over the same method and
 * expression. The point of the aggregated expression comes from analysis against the environment.
 * The target point comes from the node's intersection. Both points are then converted into the
 * grouping list.
 */
package com.dalbelix.bloxweb.measure.surface.desugar

import com.dalbelix.bloxweb.measure.{Environment, Environment_to_Model, Model_to_PreModel}
import com.dalbelix.bloxweb.measure.cubiql.Helper.intersectionToGrouping
import com.dalbelix.bloxweb.measure.cubiql.{Analysis, Surface}
import com.dalbelix.bloxweb.measure.semantic.Point
import com.dalbelix.bloxweb.measure.surface.rewriting.Rewriting.Rule

/**
  * Rewrites an aggregation at intersection into a normal aggregation
  * with a grouping that restricts the result correctly.
  */
class DesugarAggAtInter(val environment: Environment) extends Rule {
  override val name: String = "DesugarAggAtInter"

  override val rule: PartialFunction[Surface.Expr, Surface.Expr] = {
    case agi: Surface.AggregationAtInter =>
      val intersectionPoint    = Analysis.point(agi.expr, environment)
      // Point.of takes a pre-model in its second argument list, built here by converting the
      // environment to a model and then to a pre-model.
      val restrictionPoint     = Point.of(agi.inter)(Model_to_PreModel(Environment_to_Model(environment)))
      Surface.mkAggregation(
        agi.method,
        agi.expr,
        intersectionToGrouping(
          intersectionPoint,
          restrictionPoint
        )
      )
  }
}
