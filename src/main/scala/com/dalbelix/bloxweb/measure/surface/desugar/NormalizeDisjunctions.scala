/*
 * Rewrites a disjunctive Dice or Filter that holds at most one dicer or condition into its
 * conjunctive form, keeping the expression, list and annotations unchanged.
 */
package com.dalbelix.bloxweb.measure.surface.desugar

import com.dalbelix.bloxweb.measure.cubiql.Surface
import com.dalbelix.bloxweb.measure.surface.rewriting.Rewriting.Rule

class NormalizeDisjunctions extends Rule
{
  import Surface._

  val name = "NormalizeDisjunctions"

  val rule: PartialFunction[Expr, Expr] = {
    // change to conjunction since there is only one condition
    case d@Dice(expr, dicers, true, _) if dicers.length <= 1 =>
      Dice(expr, dicers, false, d.annotations)

    // Filters get the same treatment, and an empty condition list also matches.
    case Filter(expr, conds, true, annotations) if conds.length <= 1 =>
      Filter(expr, conds, false, annotations)
  }
}
