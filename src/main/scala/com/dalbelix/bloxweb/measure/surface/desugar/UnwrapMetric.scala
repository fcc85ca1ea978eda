/*
 * A rewriting rule that replaces named and anonymous metric references with their defining
 * expression when the semantic model implements them by an expression.
 */
package com.dalbelix.bloxweb.measure.surface.desugar

import com.dalbelix.bloxweb.measure._
import com.dalbelix.bloxweb.measure.surface.rewriting.Rewriting.Rule
import com.dalbelix.bloxweb.measure.cubiql.Surface._
import com.dalbelix.bloxweb.measure.semantic.{Metric => MetricModel}
import com.dalbelix.bloxweb.measure.semantic.CubiqlConversion._

class UnwrapMetric(env: Environment) extends Rule {

  implicit val environment = env

  override val name = "UnwrapMetric"

  override val rule: PartialFunction[Expr, Expr] = _ match {
    // Named metrics are looked up in the environment's model, while anonymous ones are first
    // converted from their surface form against that same model.
    case expr@Metric(name,_) => reduceMetric(expr, env.model.getMetric(name))
    case expr@AnonMetric(metric,_) => reduceMetric(expr,convert(metric, env.model))
  }

  // Metrics implemented by an expression are replaced by that expression
  private def reduceMetric(metricExpr: Expr, metric: MetricModel): Expr = 
    metric.impl match {
      case impl: MetricImplExpr => impl.expr
      // Metrics with any other implementation are returned as the same node, unchanged.
      case _ => metricExpr
    }
}
