/*
 * Folds an aggregation over another aggregation into one aggregation from the inner input to the
 * outer target point. Both must use the same Total, Min, Max or Collect method, with no Slide
 * groupings.
 */
package com.dalbelix.bloxweb.measure.optimization.rules

import com.dalbelix.bloxweb.measure.{Environment, Environment_to_LogiQLEnv}
import com.dalbelix.bloxweb.measure.cubiql.{Core, CoreAnalysis, CoreHelper, Helper}
import com.dalbelix.bloxweb.measure.rewriting.Rewrite

class RewindAggregations(force: Boolean)(env: Environment)
  extends Rewrite
{
  import Core._
  import CoreAnalysis._
  import CoreHelper._
  import Helper._

  override def rewriteAggregation(e: Core.Aggregation): Expr =
  {
    e match
    {
      case Aggregation(meth1, Aggregation(meth2, e2, grs2, _, _), grs1, _, _) =>
        // fold nested aggregations with the same total, min, max or collect method and no slide
        // into a single aggregation
        if ((force || !isMaterialized(e, env)) && meth1 == meth2 && (meth1 match {
          case Aggregation.Method.Total | Aggregation.Method.Min | Aggregation.Method.Max |
               Aggregation.Method.Collect => true
          case _ => false
        }) && (grs1 ++ grs2).forall(!_.isInstanceOf[Aggregation.Grouping.Slide]))
        {
          val p2 = e2.sig.point
          // The target point comes from applying the inner groupings, then the outer ones, to the
          // inner input's point.
          val p1 = coreApplyGroupings(coreApplyGroupings(p2, grs2), grs1)
          CoreHelper.aggregateToLevel(e2, p2, p1, meth1)(env)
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
