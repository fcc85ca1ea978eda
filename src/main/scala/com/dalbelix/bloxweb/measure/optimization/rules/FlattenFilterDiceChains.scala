package com.dalbelix.bloxweb.measure.optimization.rules

import com.dalbelix.bloxweb.measure.{Environment, Environment_to_LogiQLEnv}
import com.dalbelix.bloxweb.measure.cubiql.{Annotations, Core, CoreAnalysis}
import com.dalbelix.bloxweb.measure.rewriting.Rewrite

class FlattenFilterDiceChains(env: Environment)
  extends Rewrite
{
  import Core._
  import CoreAnalysis._

  override def rewriteFilter(expr: Core.Filter): Expr =
  {
    expr match
    {
      // Folds filter(filter(e2, c2), c1) into a single conjunctive filter over e2 with c2 ++ c1.
      case Core.Filter(e1 @ Core.Filter(e2, conds2, isDisj2, _, _), conds1, isDisj1, _, _) =>
        // can't safely combine if either is disjunctive
        if ((isDisj1 && conds1.length > 1) || (isDisj2 && conds2.length > 1))
          expr
        // if e1 is materialized, we should keep it materialized
        else if (isMaterialized(e1, env) &&
                 !isMaterialized(expr, env))
          expr
        else
          // Annotations on both filters are dropped.
          Core.Filter(e2, conds2 ++ conds1, disj = false, e2.sig, Annotations.empty)

      case _ =>
        expr
    }
  }

  override def rewriteDice(expr: Core.Dice): Expr =
  {
    expr match
    {
      // Same fold as for filters: dice(dice(e2, d2), d1) becomes one conjunctive dice with d2 ++
      // d1.
      case Core.Dice(e1 @ Core.Dice(e2, dicers2, isDisj2, _, _), dicers1, isDisj1, _, _) =>
        // can't safely combine if either is disjunctive
        if ((isDisj1 && dicers1.length > 1) || (isDisj2 && dicers2.length > 1))
          expr
        // if e1 is materialized, we should keep it materialized
        else if (isMaterialized(e1, env) &&
                 !isMaterialized(expr, env))
          expr
        else
          Core.Dice(e2, dicers2 ++ dicers1, false, e2.sig, Annotations.empty)

      case _ =>
        expr
    }
  }
}
