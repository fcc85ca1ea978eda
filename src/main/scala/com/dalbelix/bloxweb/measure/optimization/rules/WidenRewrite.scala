/*
 * Moves Widen nodes upward past operator applications and aggregations, merges nested widens, and
 * drops widens that cannot change anything. After restructuring, each rewrite recomputes
 * signatures through CoreConversion. Rebuilt nodes get empty annotations, except the inner
 * operator application, which keeps its own.
 */
package com.dalbelix.bloxweb.measure.optimization.rules

import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.cubiql.Core._
import com.dalbelix.bloxweb.measure.cubiql.{Annotations, CoreConversion}
import com.dalbelix.bloxweb.measure.rewriting.Rewrite
import com.dalbelix.bloxweb.measure.semantic.Point

/**
 * Rules related to pushing widens up.  This also simplifies consecutive
 * widens.
 */
class WidenRewrite(env: Environment) extends Rewrite {
  /**
   * Pull widens up and consolidate.
   */
  override def rewriteOpApply(expr: OpApply): Expr = {
    val OpApply(op, es, _, _) = expr
    // Folding from the right unwraps every widened argument in order and meets their widen points
    // with glb, starting at Point.top. For example, the arguments Widen(a,p), b, Widen(c,q) become
    // a, b, c with widen point p glb q.
    val (widenPoint, es_) = es.foldRight((Point.top, List.empty[Expr])) {
      case (ei, (prevPoint, prevEs)) => ei match {
        case Widen(ei_, currPoint, _, _) =>
          (currPoint.glb(prevPoint), ei_ :: prevEs)
        case _ => (prevPoint, ei :: prevEs)
      }
    }

    // A point still at top means no argument was a widen.
    if (widenPoint == Point.top) expr
    else {
      val innerSig = CoreConversion.sigForOpApply(op, es_)(env)
      val innerApply = OpApply(op, es_, innerSig, expr.annotations)
      val sig = CoreConversion.sigForWiden(innerApply, widenPoint)
      Widen(innerApply, widenPoint, sig, Annotations.empty)
    }
  }

  /**
   * Reduce consecutive widens and remove widens that do nothing.
   */
  override def rewriteWiden(expr: Widen): Expr = expr match {
    // A widen whose point is at or above its input's point is dropped.
    case Widen(expr_, _, sig, _) if sig.point >= expr_.sig.point => expr_
    case Widen(Widen(expr_, innerPoint, _, _), outerPoint, _, _) =>
      // Nested widens merge into one widen at the glb of both points.
      val point = outerPoint.glb(innerPoint)
      val sig = CoreConversion.sigForWiden(expr_, point)

      Widen(expr_, point, sig, Annotations.empty)
    case _ => expr
  }

  /**
   * Remove widens from dicers where they are not needed.
   */
  override def rewriteDice(expr: Dice): Expr = {
    val Dice(expr_, dicers, isDisj, _, _) = expr
    val (changed, dicers_) =
      dicers.foldRight((false, List.empty[Expr])) {
        case (dicer, (prevChanged, prevDicers)) => dicer match {
          // A dicer's widen is dropped when the diced expression's point is already at or above
          // the dicer's inner point.
          case Widen(dicer_, _, _, _) if expr.sig.point >= dicer_.sig.point =>
            (true, dicer_ :: prevDicers)
          case _ => (prevChanged, dicer :: prevDicers)
        }
    }

    // The changed flag avoids rebuilding the Dice when no dicer was unwrapped.
    if (changed)
      Dice(expr_, dicers_, isDisj, expr_.sig, Annotations.empty)
    else expr
  }

  /**
   * Pull widens above aggregations.
   */
  override def rewriteAggregation(expr: Aggregation): Expr = expr match {
    case Aggregation(meth1, expr1, grp1, _, _) =>
      expr1 match {
        case Widen(expr2, point2, _, _)
          // The widen's point must lie strictly above the aggregation's point, which in turn lies
          // strictly above the widen's input. Only then is the input aggregated directly and the
          // result widened to the same point.
          if point2 > expr.sig.point && expr.sig.point > expr2.sig.point =>
          val innerSig = CoreConversion.sigForAggregation(meth1, expr2, grp1)(
            env = env).force
          val innerAgg = Aggregation(meth1, expr2, grp1, innerSig,
            Annotations.empty)
          val sig = CoreConversion.sigForWiden(innerAgg, point2)
          Widen(innerAgg, point2, sig, Annotations.empty)
        case _ => expr
      }
    case _ => expr
  }
}
