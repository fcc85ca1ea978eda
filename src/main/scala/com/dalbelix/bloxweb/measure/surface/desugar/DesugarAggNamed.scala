/*
 * Rewrites an aggregation whose method is a name into the aggregation the model registers under
 * that name, keeping source and groupings but not the annotations.
 */
package com.dalbelix.bloxweb.measure.surface.desugar

import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.cubiql.Surface._
import com.dalbelix.bloxweb.measure.surface.rewriting.Rewriting.Rule

class DesugarAggNamed(env: Environment) extends Rule {
  val environment = env

  val name = "DesugarAggNamed"

  val rule: PartialFunction[Expr, Expr] = {
    case Aggregation(Aggregation.Method.Named(mname), expr, groupings, _) =>
      val method = env.model.getAgg(mname)
      mkAggregation(method, expr, groupings)
  }
}
