/*
 * Puts each aggregation's groupings into a canonical form. Groupings that leave a label at the
 * level it already has are dropped, and a hierarchy annotation naming the dimension's default is
 * removed. The result is deduplicated, sorted by id, and its signature is recomputed.
 */
package com.dalbelix.bloxweb.measure.optimization.rules

import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.cubiql.{Core, CoreConversion}
import com.dalbelix.bloxweb.measure.rewriting.Rewrite
import com.dalbelix.bloxweb.measure.semantic.Point

class CanonicalizeAggGroupings(env: Environment)
  extends Rewrite
{
  import Core._
  import CoreConversion._
  import Aggregation.Grouping._

  override def rewriteAggregation(e: Aggregation): Expr =
  {
    val Aggregation(meth, expr, groupings, _, _) = e
    val exprPoint = expr.sig.point

    val groupings1 =
      for (grouping <- groupings if !isVacuous(exprPoint, grouping))
      yield grouping match
      {
        case Map(llevelTo) =>
          val hierDefault = llevelTo.alevel.getDimension.defaultHierarchy

          llevelTo.alevel.hierAnn.optHier match
          {
            // Only an explicit default hierarchy is stripped, so both spellings of one target
            // level become equal.
            case Some(hierTo) if hierTo.name == hierDefault.name =>
              Map(llevelTo.copy(alevel =
                llevelTo.alevel.withoutHierarchy))

            case _ =>
              grouping
          }

        case _ =>
          grouping
      }

    // Deduplicating after stripping merges equivalent groupings, and sorting by id makes the input
    // order irrelevant.
    val groupings2 = groupings1.distinct.sortBy(_.id)
    val sig = sigForAggregation(meth, expr, groupings2)(env).force

    Aggregation(meth, expr, groupings2, sig, annotations = e.annotations)
  }

  private def isVacuous(pointFrom: Point, groupingTo: Aggregation.Grouping.T) =
  {
    groupingTo match
    {
      case Map(llevelTo) =>
        val levelTo = llevelTo.alevel.level
        val levelFrom = pointFrom.levels(llevelTo.label).level
        levelTo == levelFrom

      case _ =>
        false
    }
  }
}
