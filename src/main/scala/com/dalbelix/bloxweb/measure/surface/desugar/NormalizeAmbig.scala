/*
 * Desugars ambig aggregations into collect, count, filter and dice steps that keep only the groups
 * in which the source has exactly one value. The rule rejects sources without a type. It calls
 * defaultAmbig when the source has a default value and nonDefaultAmbig otherwise. Each helper
 * returns the source unchanged when grouping leaves the intersection as it is, and the no-default
 * helper also requires the source to be functional.
 */
package com.dalbelix.bloxweb.measure.surface.desugar

import com.dalbelix.bloxweb.measure.cubiql.Constant
import com.dalbelix.bloxweb.measure.{QueryUtils, Comparator, Environment}
import com.dalbelix.bloxweb.measure.cubiql._
import com.dalbelix.bloxweb.measure.cubiql.Surface._
import com.dalbelix.bloxweb.measure.surface.Helpers._
import com.dalbelix.bloxweb.measure.surface.rewriting.Rewriting.Rule

class NormalizeAmbig(env: Environment) extends Rule {
  val environment = env

  val name = "NormalizeAmbig"

  /**
   * Collecting by the groupings and then counting the collected set gives the number of distinct
   * values in each group; dicing by count 1 keeps a group holding only 5 and drops one holding 5
   * and 7.
   */
  private def nonDefaultAmbig(source: Expr, groupings: List[Aggregation.Grouping.T],
      annot: Annotations): Expr = {
    val collected = mkAggregation(Aggregation.Method.Collect, source, groupings)

    val counted = mkAggregation(Aggregation.Method.Count, collected, List())

    val basePoint = Analysis.point(source, environment)
    val aggPoint = Analysis.point(collected, environment)

    // we can shortcut whole thing if it's already functional
    if ((basePoint == aggPoint) && Analysis.isFunctional(source, environment))
      source
    else {
      // only keep positions that appeared exactly once in the (unaggregated)
      // expression
      val unambigpos = filterEQ(counted, IntConstant(1L))

      Dice(collected, List(unambigpos), false, Annotations.functionalTrue)
    }
  }

  /**
   * Default-valued entries are removed before grouping. A group keeps its single non-default value
   * only when it also covers all its positions. A group with no non-default values gets the
   * default widened to the aggregated intersection, and the two parts are unioned.
   */
  private def defaultAmbig(source: Expr, defaultVal: Constant,
      groupings: List[Aggregation.Grouping.T], annot: Annotations): Expr = {
    val nonDefault = filterNE(source, defaultVal)

    val nonDefaultCollected = mkAggregation(Aggregation.Method.Collect,
                               nonDefault,
                               groupings)

    val nonDefaultCounted = mkAggregation(Aggregation.Method.Count,
                             nonDefault,
                             groupings)

    // A default of 0 makes groups with no non-default values count as zero instead of vanishing,
    // which the defaultPos filter relies on.
    val counted = Aggregation(Aggregation.Method.Count, nonDefaultCollected,
                    List(),
                    Annotations.defaultValue(IntConstant(0L)))

    val basePoint = Analysis.point(source, environment)
    val aggPoint = Analysis.point(counted, environment)

    // we can shortcut whole thing if aggregating doesn't change the intersection
    if (basePoint == aggPoint)
      source
    else {
      // A group covers its positions when its count of non-default entries equals the base
      // intersection's grouped position count. A group with one distinct value but some positions
      // missing or defaulted has count 1, so it fails covers, is not in defaultPos, and is
      // dropped.
      val coversComp =
        Filter.Comparison(Comparator.Equals,
          countGroupedPositions(basePoint, groupings, environment))

      // only pick elements that cover the intersection
      val covers = mkFilter(nonDefaultCounted, List(coversComp), false)

      // only keep positions that appeared exactly once in the (unaggregated)
      // expression
      val unambigpos = filterEQ(counted, IntConstant(1L))

      // extract default positions
      val defaultPos = filterEQ(counted, IntConstant(0L))

      val nonDefaultExpr =
        Dice(nonDefaultCollected, List(unambigpos, covers),
          false, Annotations.functionalTrue)

      val defaultExpr =
        mkDice(mkWiden(constantLiteral(defaultVal),
          aggPoint.intersection), List(defaultPos), false)

      Composite(Composite.Union, List(nonDefaultExpr, defaultExpr),
        Annotations.functionalTrue)
    }
  }

  val rule: PartialFunction[Expr, Expr] = {
    case aggregation @ Aggregation(Aggregation.Method.Ambig, source, groupings, _) =>
      Analysis.typeOf(source, environment) match {
        case None =>
          throw QueryUtils.exceptionResponse(
            s"Cannot use ambig aggregations on position-only expressions: ${aggregation}")
        case Some(_) =>
          Analysis.defaultValue(source, environment) match {
            case None =>
              nonDefaultAmbig(source, groupings, aggregation.annotations)

            case Some(defaultVal) =>
              defaultAmbig(source, defaultVal, groupings, aggregation.annotations)
          }
      }
  }
}
