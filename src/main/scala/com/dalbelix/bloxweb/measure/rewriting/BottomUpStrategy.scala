/*
 * Rewrites bottom-up in one pass: the inherited traversal rebuilds the children first, then the
 * chain runs once on the result.
 */
package com.dalbelix.bloxweb.measure.rewriting

import com.dalbelix.bloxweb.measure.cubiql.Core
import com.dalbelix.bloxweb.measure.rewriting.alt._

/**
 * Traverse bottom-up, single-pass
 */
class BottomUpStrategy(chain: AltChain) extends Strategy {

  override def rewriteExpr(e: Core.Expr) = {
    val re = AltExpr(super.rewriteExpr(e))
    chain.rewriteExpr(re).core
  }
}
