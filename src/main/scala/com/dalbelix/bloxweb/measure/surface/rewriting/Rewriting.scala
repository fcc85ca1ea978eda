/*
 * Composable rewriting of Expr trees. Basic tries its rules' partial functions in order at one
 * node, TopDown and BottomUp spread a rewrite across the tree via transformChildren, Chain runs
 * rewrites in sequence, and Repeat iterates one until ids settle.
 */
package com.dalbelix.bloxweb.measure.surface.rewriting

import com.dalbelix.bloxweb.measure.cubiql.Surface._

object Rewriting {

  sealed abstract class Rewrite {
    def rewrite(e: Expr): Expr
  }

  // Applies the first rule that matches; leaves the expression unchanged otherwise.
  case class Basic(private val rules: Rule*) extends Rewrite {
    private val worker = untilFirstSuccess(rules.map(_.rule):_*)
    override def rewrite(e: Expr) = worker.applyOrElse(e, (x: Expr) => e)
  }

  /**
   * Rewrites the node first, then recurses into the children of the result, so children introduced
   * by the rewrite are visited too.
   */
  case class TopDown(rewr: Rewrite) extends Rewrite {
    override def rewrite(e: Expr): Expr = {
      val e1 = rewr.rewrite(e)
      e1.transformChildren(rewrite _)
    }
  }

  /**
   * Children are rewritten before their parent, so rewr sees already-rewritten subtrees.
   */
  case class BottomUp(rewr: Rewrite) extends Rewrite {
    override def rewrite(e: Expr): Expr = {
      val e1 = e.transformChildren(rewrite _)
      rewr.rewrite(e1)
    }
  }

  case class Chain(rewrs: Rewrite*) extends Rewrite {
    override def rewrite(e: Expr): Expr =
      rewrs.foldLeft(e)((next: Expr, rewr: Rewrite) => rewr.rewrite(next))
  }

  // Reapplies the rewrite until the expression's id stops changing.
  case class Repeat(rewr: Rewrite) extends Rewrite {
    override def rewrite(e: Expr): Expr = {
      // Both ids start at zero, so the body runs at least once.
      var next = e
      var currHash = BigInt(0)
      var prevHash = BigInt(0)

      do {
        prevHash = currHash
        next = rewr.rewrite(next)
        currHash = next.id
      } while (currHash != prevHash)

      next
    }
  }

  abstract class Rule {
    def name: String
    def rule: PartialFunction[Expr, Expr]
  }

  /**
   * Folding from the right with orElse gives earlier functions precedence; with no rules the
   * result is empty, so Basic returns its input.
   */
  private def untilFirstSuccess[A,B](pfs: PartialFunction[A,B]*): PartialFunction[A,B]
    = pfs.foldRight(
      PartialFunction.empty: PartialFunction[A, B]
    )(_ orElse _)

}
