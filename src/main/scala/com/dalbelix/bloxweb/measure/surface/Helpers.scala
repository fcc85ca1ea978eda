/*
 * Builds Surface query expressions: products of counts, comparisons against a constant, and scalar
 * literals. countGroupedPositions counts the positions of each grouping's intersection and
 * multiplies those counts through nAryIntMult. The filters and that product wrap constants with
 * constantLiteral.
 */
package com.dalbelix.bloxweb.measure.surface

import com.dalbelix.bloxweb.measure.Comparator
import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.cubiql.{Constant, IntConstant, Surface}
import com.dalbelix.bloxweb.measure.semantic.Point
import com.dalbelix.bloxweb.measure.cubiql.Surface._
import com.dalbelix.bloxweb.measure.cubiql.Surface.Aggregation.Method

object Helpers {

  /**
   * Nests to the right, so [a, b, c] gives a * (b * c); an empty list gives the literal 1.
   */
  def nAryIntMult(exprs: List[Expr]): Expr = exprs match {
    case List() => constantLiteral(new IntConstant(1L))
    case List(expr) => expr
    case List(expr1, expr2) => mkOpApply(Op.Multiply, List(expr1, expr2))
    case expr :: tail => mkOpApply(Op.Multiply, List(expr, nAryIntMult(tail)))
  }

  def countGroupedPositions(basePoint: Point, groupings: List[Aggregation.Grouping.T], env: Environment): Expr = {

    // All and Map groupings take the label's qualified level from the base point; Slide uses its
    // source's intersection.
    val cubeRefs = groupings map {
      case Aggregation.Grouping.All(label) =>
        val baseQlevel = basePoint.levels(label).qualifiedLevel(label)
        new Surface.LiteralIntersection(Vector(baseQlevel))
      case Aggregation.Grouping.Map(label, _, _) =>
        val baseQlevel = basePoint.levels(label).qualifiedLevel(label)
        new Surface.LiteralIntersection(Vector(baseQlevel))
      case Aggregation.Grouping.Slide(name) =>
        env.model.getSlide(name).source.intersection
    }
    // Equal groupings collapse into one entry, so a duplicate adds no extra factor.
    val components = groupings.zip(cubeRefs).toMap
    // Count every position in the relevant sub-box of the measure
    val aggs = for ((grouping, inter) <- components) yield
      // A zero widened over the intersection exists at each of its positions, so Count yields
      // their number per grouping.
      mkAggregation(Method.Count,
        mkDrop(mkWiden(constantLiteral(new IntConstant(0L)), inter)),
        List(grouping))

    nAryIntMult(aggs.toList)
  }

  def filterWrtConst(source: Expr, cmp: Comparator.T, constant: Constant): Expr = {
    val comp = new Surface.Filter.Comparison(cmp, constantLiteral(constant))
    mkFilter(source, List(comp), false)
  }

  def filterEQ(source: Expr, constant: Constant): Expr = {
    filterWrtConst(source, Comparator.Equals, constant)
  }

  def filterNE(source: Expr, constant: Constant): Expr = {
    filterWrtConst(source, Comparator.NotEquals, constant)
  }

  /**
   * An empty intersection with one row of one value makes a scalar.
   */
  def constantLiteral(constant: Constant): Literal = {
    mkLiteral(Surface.Signature.singleValued(Surface.Intersection(Vector()), Some(constant.typ)), List(List(constant)))
  }
}
