/*
 * Rewrites each Average aggregation into a Total divided by a Count over the same groupings, with
 * the count cast to the base's numeric type. The base's type and default value decide the form.
 * With no default, the total is divided by the count of stored values. A zero default divides by
 * the count of all grouped positions. A nonzero default also adds the default times the number of
 * default positions to the total. Position-only or non-numeric bases raise an exception.
 */
package com.dalbelix.bloxweb.measure.surface.desugar

import com.dalbelix.bloxweb.measure.{QueryUtils, Environment}
import com.dalbelix.bloxweb.measure.cubiql.{Analysis, Annotations, Constant, Surface}
import com.dalbelix.bloxweb.measure.semantic.Types
import com.dalbelix.bloxweb.measure.surface.Helpers
import com.dalbelix.bloxweb.measure.surface.rewriting.Rewriting.Rule

class NormalizeAverage(val environment: Environment) extends Rule
{
  import Surface._
  import Surface.Aggregation.Method._
  import Analysis.{point, typeOf, defaultValue}
  import Helpers._
  import QueryUtils.exceptionResponse

  val name = "NormalizeAverage"

  val rule: PartialFunction[Surface.Expr, Surface.Expr] = {
    case agg@Aggregation(Average, base, groupings, _) =>
      typeOf(base, environment) match {
        case None =>
          throw exceptionResponse(s"Cannot use average aggregations on position-only expressions: $agg")

        case Some(typ) if !typ.isNumeric =>
          throw exceptionResponse(s"Average aggregations only work on expression of numeric type: $agg")

        case Some(typ) =>
          // the default value is only looked up once the type is known to be numeric
          defaultValue(base, environment) match {
            case None =>
              nonDefaultAvg(base, groupings, typ)

            case Some(defVal) if defVal.isZero =>
              zeroDefaultAvg(base, groupings, typ, defVal)

            case Some(defVal) =>
              nonZeroDefaultAvg(base, groupings, typ, defVal)
          }
      }
  }

  /**
   * For example, values 2 and 4 in one group give a total of 6 over a count of 2, so the result is
   * 3.
   */
  private def nonDefaultAvg(base: Expr, groupings: List[Aggregation.Grouping.T],
    typ: Types.T): Expr =
  {
    mkOpApply(Op.Divide, List(
      mkAggregation(Total, base, groupings),
      mkCast(mkAggregation(Count, base, groupings), typ)))
  }

  private def zeroDefaultAvg(base: Expr, groupings: List[Aggregation.Grouping.T],
    typ: Types.T, defVal: Constant): Expr =
  {
    val numerator = mkAggregation(Total, base, groupings)
    // A zero default adds nothing to the total but still counts as a value, so positions holding
    // the default are counted too: a total of 6 over three positions gives 2.
    val denominator = countGroupedPositions(point(base, environment),
      groupings, environment)

    OpApply(Op.Divide, List(numerator,
      mkCast(denominator, typ)), Annotations.defaultValue(defVal))
  }

  private def nonZeroDefaultAvg(base: Expr, groupings: List[Aggregation.Grouping.T],
    typ: Types.T, defVal: Constant): Expr =
  {
    val baseNonDefault = filterNE(base, defVal)
    val countOverall = countGroupedPositions(point(base, environment),
      groupings, environment)
    val countNonDeafult = mkAggregation(Count, baseNonDefault, groupings)
    val countDefault = mkOpApply(Op.Subtract, List(countOverall, countNonDeafult))
    val totalNonDefault = mkAggregation(Total, baseNonDefault, groupings)
    // For example, with default 5, stored values 1 and 3, and four positions overall, the sum is 4
    // + 2*5 = 14, divided by 4.
    val totalDefault = mkOpApply(Op.Multiply, List(mkCast(countDefault, typ),
      constantLiteral(defVal)))

    OpApply(Op.Divide, List(
      mkOpApply(Op.Add, List(totalNonDefault, totalDefault)),
      mkCast(countOverall, typ)), Annotations.defaultValue(defVal))
  }
}
