package com.dalbelix.bloxweb.measure.rewriting

import com.dalbelix.bloxweb.measure.cubiql.Core
import com.dalbelix.bloxweb.measure.rewriting.alt._

/**
 * Apply the chain once top-down, then rewrite the children
 */
class TopDownStrategy(chain: AltChain) extends Strategy {
  
  override def rewriteExpr(e: Core.Expr) = {
    // The chain runs once here before descending, and changes below never retrigger it.
    val re = chain.rewriteExpr(AltExpr(e))
    super.rewriteExpr(re.core)
  }
}
