package com.dalbelix.bloxweb.measure.rewriting

import com.dalbelix.bloxweb.measure.cubiql.Core
import com.dalbelix.bloxweb.measure.rewriting.alt._

/**
 * Apply the chain to the expression itself, repeat on change
 */
class RepeatStrategy(chain: AltChain) extends Strategy {

  override def rewriteExpr(e: Core.Expr) = {
    // Only the root is rewritten. This loops until two successive chain passes give the same id.
    var re = AltExpr(e)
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
