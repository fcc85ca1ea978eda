/*
 * Each method turns a protobuf measure expression into its surface form with
 * ProtobufConversion.convert and hands the result to the matching Analysis question, so answers
 * always come from the surface form and never from the protobuf form. The implicit Environment is
 * threaded through to both steps. isInlined takes one more step through the core form, and
 * surfaceId needs only an IdentState. Nothing is cached, so each call converts the expression
 * again.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.bloxweb.measure._
import com.dalbelix.bloxweb.measure.parser.IdentState
import com.dalbelix.bloxweb.measure.semantic.Dimension.Level

// Analysis entry points that take protobuf measure expressions and convert
// them to the surface language before analysing them.
object AnalysisCompat {
  import MeasureProtocol.MeasureExpr
  import ProtobufConversion._

  /**
   * Matches any surface expression and yields true, so it can serve as a predicate that accepts
   * everything.
   */
  val trueFn: PartialFunction[Surface.Expr, Boolean] = { case _ => true }

  def levelFromType(typ: semantic.Types.T)(implicit env: Environment): Level =
    env.model.levelFromType(typ)

  def typeOf(expr: MeasureExpr)(implicit env: Environment): Option[semantic.Types.T] =
    Analysis.typeOf(convert(expr))

  def isFunctional(expr: MeasureExpr)(implicit env: Environment): Boolean =
    Analysis.isFunctional(convert(expr))

  def isPositionOnly(expr: MeasureExpr)(implicit env: Environment): Boolean =
    Analysis.isPositionOnly(convert(expr))

  def isInlined(expr: MeasureExpr)(implicit env: Environment): Boolean =
    // The surface expression is lowered again into the core form and forced before CoreAnalysis is
    // asked, so this answer comes from the core representation and not from Analysis.
    CoreAnalysis.isInlined(CoreConversion.convert(convert(expr)).force)

  def isValueMaterialized(expr: MeasureExpr)(implicit env: Environment): Boolean =
    Analysis.isValueMaterialized(convert(expr))

  def isMaterialized(expr: MeasureExpr)(implicit env: Environment): Boolean =
    Analysis.isMaterialized(convert(expr))

  def pointAgg
        (expr: MeasureExpr)
        (implicit env: Environment)
      : semantic.Point =
    Analysis.pointAgg(convert(expr))

  /**
   * Builds the point straight from the converted intersection, without going through Analysis.
   */
  def point
        (inter: MeasureProtocol.Intersection)
        (implicit env: Environment)
      : semantic.Point =
    semantic.Point.of(convert(inter))

  def point
        (expr: MeasureProtocol.MeasureExpr)
        (implicit env: Environment)
      : semantic.Point =
    Analysis.point(convert(expr))

  /**
   * Passes the IdentState to convert explicitly and needs no Environment. The returned id is the
   * converted surface expression's own id.
   */
  def surfaceId(expr: MeasureProtocol.MeasureExpr)(implicit state: IdentState): BigInt =
    convert(expr)(state).id

  def isCommutativeDiceSet(expr: MeasureExpr)(implicit env: Environment): Boolean =
    Analysis.isCommutativeDiceSet(convert(expr))

  def isCommutativeFilterSet(expr: MeasureExpr)(implicit env: Environment): Boolean =
    Analysis.isCommutativeFilterSet(convert(expr))
}
