package com.dalbelix.bloxweb.measure.optimization.rules

import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.cubiql.{Annotations, Core, CoreHelper, IntConstant}
import com.dalbelix.bloxweb.measure.rewriting.Rewrite
import com.dalbelix.bloxweb.measure.semantic.{Signature, Types}
import com.dalbelix.common.relationship.Equals

class NormalizeAgg(env: Environment)
  extends Rewrite
{
  import Core._
  import CoreHelper.{constantToLiteral, actsAsIdentityOnSingleton}

  override def rewriteAggregation(e: Core.Aggregation): Expr =
  {
    e match
    {
      // only primitive methods; we don't handle row-wise slide aggregations
      case Aggregation(meth: Aggregation.Method.Primitive, expr, groupings, _, _)
        // Slide groupings are excluded, so only plain groupings reach the checks below.
        if groupings.forall(!_.isInstanceOf[Aggregation.Grouping.Slide]) =>
        // remove identity aggregations
        val exprPoint = expr.sig.point
        val aggPoint = e.sig.point
        val functional = expr.isFunctional
        val positionOnly = expr.isPositionOnly
        val typeOf = expr.sig.scalarType
        // Equals means the aggregation keeps the expression's point, so each group holds one
        // position.
        val order = exprPoint.compareOrdered(aggPoint)

        // applying count to a functional or position only expression with the same point,
        // we can rewrite to dice(1, expr)
        if (order == Equals && (functional || positionOnly) && meth == Aggregation.Method.Count)
        {
          // Every position then counts exactly 1. Dicing a constant-1 cube widened to the
          // expression's point by expr keeps 1 at each of expr's positions: three positions give
          // three cells of 1.
          val cubeOfOnes = Widen(constantToLiteral(IntConstant(1)), exprPoint,
            Signature.singleValued(exprPoint, Types.Int), Annotations.empty)
          Dice(cubeOfOnes, List(expr), disj = false, cubeOfOnes.sig, Annotations.empty)
        }
        // agg_<<meth>> (e) -> e when meth(x) = x and e.point = agg.point
        else if (order == Equals && functional && actsAsIdentityOnSingleton(meth, typeOf.get))
        {
          expr
        }
        // agg_<<meth>> (e) -> e when meth(x) = x and e.point is @Top
        else if (exprPoint.isTop && functional && actsAsIdentityOnSingleton(meth, typeOf.get))
        {
          expr
        }
        else
        {
          e
        }

      case _ =>
        e
    }
  }
}
