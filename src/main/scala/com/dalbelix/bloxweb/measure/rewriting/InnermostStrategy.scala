/*
 * Rewrites bottom-up by rebuilding children through the inherited traversal, then reapplies the
 * chain to the node until its core id stops changing.
 */
package com.dalbelix.bloxweb.measure.rewriting

import com.dalbelix.bloxweb.measure.cubiql.Core
import com.dalbelix.bloxweb.measure.rewriting.alt._

/**
 * Traverse bottom-up, repeat on change
 */
class InnermostStrategy(chain: AltChain) extends Strategy {

  override def rewriteExpr(e: Core.Expr) = {
    var re = AltExpr(super.rewriteExpr(e))
    var currHash = BigInt(0)
    var prevHash = BigInt(0)
    do {
      prevHash = currHash
      re = chain.rewriteExpr(re)
      currHash = re.core.id
    } while(currHash != prevHash)
    re.core
  }
}
