/*
 * Optimizes AltExpr trees by running a named chain of rewrite passes picked by the requested
 * rewrite set. The private Rewrites object builds each rule once from the environment and flavor.
 * It groups the rules into traversal strategies (innermost inside repeat, bottom-up, top-down) and
 * strings those strategies into three chains. optimize looks up the chain for the set and applies
 * it. cacheOptimize first checks a cache keyed by the set and expression pair, and only optimizes
 * and stores on a miss.
 */
package com.dalbelix.bloxweb.measure.optimization

import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.rewriting.alt._
import com.dalbelix.bloxweb.measure.cubiql.{Optimizer, OptimizerCache}
import com.dalbelix.bloxweb.measure.cubiql.rewrites._
import com.dalbelix.bloxweb.measure.optimization.rules

import com.dalbelix.bloxweb.measure.MeasureProtocol.ExprSubst.Phase

/**
 * The constructor arguments are not used directly outside Rewrites, which re-exposes them as
 * implicit values.
 */
class AltOptimizer(_env: Environment, _pref: AltFlavor) 
  extends IOptimizer {

  /**
   * As a Scala object, Rewrites is initialized on first access, which is the first optimize call
   * on this instance. Its vals are then initialized in declaration order, so each strategy must
   * stay below the rules it references, and each chain must stay below its strategies. Otherwise
   * the strategy or chain would capture null.
   */
  private object Rewrites {
    /**
     * Declared implicit so that constructions in this object taking an implicit Environment or
     * AltFlavor receive these two values.
     */
    implicit val env: Environment = _env
    implicit val pref: AltFlavor = _pref

    val postSubst = AltRule(new ExprSubstRewrite(env, Phase.POST))
    val castSimplify = AltRule(new CastSimplify(env))
    val arith = AltRule(new ArithRewrite(env))
    val aggArithComm = AltRule(new AggArithComm(env))
    val aggDecompose = AltRule(new AggDecompose(env))
    val aggOverComm = AltRule(new AggOverrideComm(env))
    val aggFilterComm = AltRule(new AggFilterComm(env))
    /**
     * Some rules, like this one, get a second implementation from the local rules package
     * alongside the cubiql rewrite.
     */
    val unwindAgg = AltRule(new UnwindAggregations(env), new rules.UnwindAggregations(env))
    val emptyRewrite = AltRule(new EmptyRewrite(env))
    val desugarOver = AltRule(new DesugarOverride(env))
    val normalizeTop = AltRule(new NormalizeTopLevelAggs(env))
    val liftComparison = AltRule(new LiftComparisonOutOfDiceChain(env))
    val liftRelabel = AltRule(new RelabelLift(env))
    val liftSplit = AltRule(new SplitLift(env))
    val liftFilterQueries = AltRule(new LiftQueriesFromCommutativeFilterSet(env))
    val liftDiceQueries = AltRule(new LiftQueriesFromCommutativeDiceSet(env))
    val rewindForceAgg = AltRule(new RewindAggregations(env, true), new rules.RewindAggregations(true)(env))
    val rewindAgg = AltRule(new RewindAggregations(env, false), new rules.RewindAggregations(false)(env))
    val floatDice = AltRule(new MoveDiceOutOfAgg(env))
    val floatWiden = AltRule(new WidenRewrite(env), new rules.WidenRewrite(env))
    val sinkDice = AltRule(new DiceSinker(env))
    val normalizeGroupings = AltRule(new NormalizeGroupings(env))
    val reduceCommutaticeDicers = AltRule(new ReduceCommutativeDicerSets(env))
    val flattenFilterDiceChains = AltRule(new FlattenFilterDiceChains(env), new rules.FlattenFilterDiceChains(env))
    /**
     * Wraps only the cubiql rewrite, unlike flattenFilterDiceChains above. The commuter strategy
     * uses this one, while the compactor uses the two-implementation version.
     */
    val flattenFilterDiceChainsPROTO = AltRule(new FlattenFilterDiceChains(env))
    val liftAttributeFilters = AltRule(new LiftAttributeFilter(env))
    val groupDicers = AltRule(new GroupDicersSetIntoDice(env))
    val canonizeGroupings = AltRule(new CanonicalizeAggGroupings(env), new rules.CanonicalizeAggGroupings(env))
    val normalizeAgg = AltRule(new NormalizeAgg(env), new rules.NormalizeAgg(env))
    val prevSink = AltRule(new PrevSinkRewrite(env))
    val redCommFilterSet = AltRule(new ReduceCommutativeFilterSet(env))
    val redCommDiceSet = AltRule(new ReduceCommutativeDiceSet(env))
    val rewriteCFS = AltRule(new RewriteFilterIntoCFS(env))
    val rewriteCDS = AltRule(new RewriteFilterIntoCDS(env))

    /**
     * Wraps one innermost pass over six rules in repeatStrategy, so the whole pass can run more
     * than once.
     */
    val lifting = AltStrategy.repeatStrategy(
      AltStrategy.innermostStrategy(aggFilterComm, floatDice, aggArithComm, liftRelabel, liftSplit, floatWiden)
    )

    val forceCompactor = AltStrategy.bottomUpStrategy(rewindForceAgg)

    val ovrride = AltStrategy.repeatStrategy(
      AltStrategy.innermostStrategy(aggOverComm)
    )

    /**
     * The bottom-up traversal applies these ten rules, starting with decomposition and override
     * desugaring, and ends with arithmetic rewriting.
     */
    val normalizer = AltStrategy.bottomUpStrategy(aggDecompose,
                               desugarOver,
                               emptyRewrite,
                               normalizeTop, 
                               liftComparison,
                               rewriteCFS,
                               rewriteCDS,
                               liftFilterQueries,
                               liftDiceQueries,
                               arith
                              )

    /**
     * Contains the last six rules of normalizer, without aggDecompose, desugarOver, emptyRewrite
     * and normalizeTop. It is rerun after compaction in the full and cheap chains.
     */
    val normalizer2 = AltStrategy.bottomUpStrategy(liftComparison,
                               rewriteCFS,
                               rewriteCDS,
                               liftFilterQueries,
                               liftDiceQueries,
                               arith
                              )                    

    val unwinder = AltStrategy.topDownStrategy(unwindAgg)

    val commuter = AltStrategy.bottomUpStrategy(redCommFilterSet,
                             redCommDiceSet,
                             reduceCommutaticeDicers,
                             liftAttributeFilters,
                             flattenFilterDiceChainsPROTO)     

    /**
     * Both the innermost lifting pass and the bottom-up grouping normalization sit inside one
     * repeatStrategy, so they are repeated together.
     */
    val ironer = AltStrategy.repeatStrategy(
      AltStrategy.innermostStrategy(liftFilterQueries, liftDiceQueries, floatDice, floatWiden),
      AltStrategy.bottomUpStrategy(normalizeGroupings)
    )

    val settle = AltStrategy.repeatStrategy(
      AltStrategy.innermostStrategy(sinkDice)
    )

    val compactor = AltStrategy.bottomUpStrategy(rewindAgg,
                              canonizeGroupings,
                              normalizeAgg,
                              flattenFilterDiceChains)

    val materializer = AltStrategy.bottomUpStrategy(groupDicers,
                                 castSimplify)                        

    /**
     * Top-down with prevSink, desugarOver and postSubst, repeated. postSubst is the only rule
     * built with Phase.POST.
     */
    val postSubsts = AltStrategy.repeatStrategy(
      AltStrategy.topDownStrategy(prevSink, desugarOver, postSubst)
    )

    /**
     * Fourteen named steps. The same unwinder and commuter values each appear twice, under
     * different step names, before and after the middle passes.
     */
    val fullRewrites = AltChain.ofNamed(
      "unwinder1" -> unwinder,
      "lifting" -> lifting,
      "forcedCompacter" -> forceCompactor,
      "override" -> ovrride,
      "normalizer" -> normalizer,
      "unwinder2" -> unwinder,
      "commuter"  -> commuter,
      "ironer"    -> ironer,
      "settle"    -> settle,
      "compacter" -> compactor,
      "normalizer2" -> normalizer2,
      "commuter2"  -> commuter,
      "materializer" -> materializer,
      "postsubst" -> postSubsts 
    )

    /**
     * Identical to fullRewrites except that both unwinder steps are dropped.
     */
    val cheapRewrites = AltChain.ofNamed(
      "lifting" -> lifting,
      "forcedCompacter" -> forceCompactor,
      "override" -> ovrride,
      "normalizer" -> normalizer,
      "commuter"  -> commuter,
      "ironer"    -> ironer,
      "settle"    -> settle,
      "compacter" -> compactor,
      "normalizer2" -> normalizer2,
      "commuter2"  -> commuter,
      "materializer" -> materializer,
      "postsubst" -> postSubsts 
    )

    /**
     * Runs just the normalizer and then the commuter.
     */
    val minimalRewrites = AltChain.ofNamed(
      "normalizer" -> normalizer,
      "commuter"  -> commuter
    )

    /**
     * Covers exactly three rewrite sets. Looking up any other set through this map throws
     * NoSuchElementException.
     */
    val rewriteMap: Map[Optimizer.RewriteSet, AltChain] =
                     Map(Optimizer.FullRewrites -> fullRewrites,
                         Optimizer.CheapRewrites -> cheapRewrites,
                         Optimizer.MinimalRewrites -> minimalRewrites)
  }

  override def optimize(expr: AltExpr, 
               rewriteSet: Optimizer.RewriteSet = Optimizer.FullRewrites): AltExpr = {
    val rewriter = Rewrites.rewriteMap(rewriteSet)
    rewriter.rewriteExpr(expr)
  }

  override def cacheOptimize(expr: AltExpr,
                    rewriteSet: Optimizer.RewriteSet = Optimizer.FullRewrites)
                    (implicit cache: OptimizerCache): AltExpr = {
    // The key pairs the set with the expression. For example, the same expression optimized under
    // CheapRewrites and under FullRewrites occupies two entries, and hits depend on AltExpr
    // equality.
    cache.getOptExpr((rewriteSet, expr)) match {
      case Some(optExpr) => optExpr
      case None => {
        // On a miss the expression goes through the normal uncached path. The result is stored
        // under the same key that was just looked up, so a later identical call returns it without
        // rewriting.
        val optExpr = optimize(expr, rewriteSet)        
        cache.cacheOptExpr((rewriteSet, expr), optExpr)
        optExpr
      }
    }
  }                          

}
