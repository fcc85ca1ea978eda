/*
 * Keeps a size-bounded Guava cache from a rewrite set and expression pair to its optimized
 * expression, so repeated optimizations can reuse earlier results. Keys are wrapped so expression
 * equality goes through AltExpr.eq instead of the tuple's default comparison.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.dalbelix.bloxweb.measure.MeasureState
import com.dalbelix.bloxweb.measure.rewriting.alt._
import Optimizer.RewriteSet

class OptimizerCache {
  type CacheKey = (RewriteSet,AltExpr)

  private case class Key(key: CacheKey) {
    override def equals(other: Any) = (this, other) match {
      case (Key((r1, e1)), Key((r2, e2))) =>
        r1 == r2 &&
        AltExpr.eq(e1, e2)
      case _ => false
    }
  }

  private val optExprCache:Cache[Key,AltExpr] =
    CacheBuilder.newBuilder().maximumSize(MeasureState.maxOptimizeCache).build()

  def getOptExpr(cacheKey: CacheKey) =
    // getIfPresent yields null on a miss, which Option turns into None.
    Option(optExprCache.getIfPresent(Key(cacheKey)))

  def cacheOptExpr(cacheKey: CacheKey, optExpr: AltExpr) {
    optExprCache.put(Key(cacheKey), optExpr)
  }
}
