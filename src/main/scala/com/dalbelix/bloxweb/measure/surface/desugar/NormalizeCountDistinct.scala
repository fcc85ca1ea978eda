/*
 * Rewrites each CountDistinct aggregation as an ungrouped Count over a Collect of the base under
 * the original groupings, and carries over the original annotations.
 */
package com.dalbelix.bloxweb.measure.surface.desugar

import com.dalbelix.bloxweb.measure.cubiql.Surface
import com.dalbelix.bloxweb.measure.surface.rewriting.Rewriting.Rule

class NormalizeCountDistinct extends Rule
{
  import Surface._
  import Surface.Aggregation.Method._

  val name = "NormalizeCountDistinct"

  val rule: PartialFunction[Expr, Expr] = {
    case agg@Aggregation(CountDistinct, base, groupings, _) =>
      Aggregation(Count, mkAggregation(Collect, base, groupings),
        Nil, agg.annotations)
  }
}
