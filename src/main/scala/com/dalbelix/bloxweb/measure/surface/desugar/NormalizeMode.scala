/*
 * Rewrites a Mode aggregation into a filter over the histogram of the base, keeping only the bins
 * whose count equals the largest bin count, then drops and demotes the bin label; position-only
 * bases raise an exception.
 */
package com.dalbelix.bloxweb.measure.surface.desugar

import com.dalbelix.bloxweb.measure.{Comparator, QueryUtils, Environment}
import com.dalbelix.bloxweb.measure.cubiql.{Analysis, Surface}
import com.dalbelix.bloxweb.measure.surface.rewriting.Rewriting.Rule

class NormalizeMode(val environment: Environment) extends Rule
{
  import Analysis._
  import QueryUtils._
  import Surface._
  import Aggregation.Method._
  import Aggregation.Grouping._

  val name = "NormalizeMode"

  val rule: PartialFunction[Expr, Expr] = {
    case agg@Aggregation(Mode, base, groupings, _) =>
      typeOf(base, environment) match {
        case None =>
          throw exceptionResponse(s"Cannot use mode aggregations on position-only expressions: $agg")

        case Some(_) =>
          // keep the histogram bins whose count equals the maximum count
          val binLabel = Histogram.label
          val hist = mkAggregation(Histogram, base, groupings)
          // Max over All(binLabel) collapses the bin dimension, so each group gets its largest bin
          // count; for example, bins a:3, b:5, c:5 give 5, which keeps both b and c.
          val max = mkAggregation(Max, hist, List(All(binLabel)))
          val filter = mkFilter(hist, List(
            Filter.Comparison(Comparator.Equals, max)), disj = false)
          mkDemote(mkDrop(filter), binLabel)
      }
  }
}
