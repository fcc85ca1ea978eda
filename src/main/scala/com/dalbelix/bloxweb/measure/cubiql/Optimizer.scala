/*
 * Optimizes measure expressions by running a named, ordered pipeline of rewrite strategies over an
 * expression's proto, with each stage rewriting the output of the stage before it. The companion
 * object offers three RewriteSet choices. The private Rewrites object holds one instance of each
 * rewrite, built lazily once per Optimizer. It combines them into strategy groups and maps each
 * RewriteSet to its pipeline. optimize runs the chosen pipeline and wraps the result in a new
 * AltExpr. cacheOptimize first looks up the (set, expression) pair in an implicit OptimizerCache,
 * and on a miss it optimizes the expression and stores the result.
 */
package com.dalbelix.bloxweb.measure.cubiql;

import com.dalbelix.bloxweb.measure.optimization.{IOptimizer}
import com.dalbelix.bloxweb.measure.rewriting.alt._
import com.dalbelix.bloxweb.measure.MeasureProtocol._
import com.dalbelix.bloxweb.measure.{Environment}

import rewrites._

/**
 * RewriteSet values are the keys of Rewrites.rewriteMap and pick which stage sequence
 * freshOptimizeProto runs.
 */
object Optimizer {
  // optimization sets
  sealed abstract class RewriteSet
  case object FullRewrites extends RewriteSet
  case object CheapRewrites extends RewriteSet
  case object MinimalRewrites extends RewriteSet
}

class Optimizer(env: Environment)
  extends IOptimizer
{
  import Optimizer._

  // build rewrite strategies
  private object Rewrites {
    import ExprSubst.Phase

    // helper rewrites
    val postSubst = new rewrites.ExprSubstRewrite(env, Phase.POST)
    /**
     * Each rewrite instance below is shared by every group that adds it, so one object can run in
     * several stages.
     */
    val castSimplify = new rewrites.CastSimplify(env)
    val arith = new rewrites.ArithRewrite(env)

    // aggregation rewrites
    val aggArithComm = new rewrites.AggArithComm(env) 
    val aggDecompose = new rewrites.AggDecompose(env) 
    val aggOverComm = new rewrites.AggOverrideComm(env) 
    val aggFilterComm = new rewrites.AggFilterComm(env)
    val unwindAgg = new rewrites.UnwindAggregations(env)

    // override rewrites
    val emptyRewrite = new rewrites.EmptyRewrite(env)
    val desugarOver  = new rewrites.DesugarOverride(env)
    val normalizeTop = new rewrites.NormalizeTopLevelAggs(env)

    // lifting sub-rewrites
    val liftComparison = new rewrites.LiftComparisonOutOfDiceChain(env)
    val liftRelabel = new rewrites.RelabelLift(env)
    val liftSplit = new rewrites.SplitLift(env)
    val liftFilterQueries = new rewrites.LiftQueriesFromCommutativeFilterSet(env)
    val liftDiceQueries = new rewrites.LiftQueriesFromCommutativeDiceSet(env)
    

    // compaction/lifting
    val rewindForceAgg = new rewrites.RewindAggregations(env, true)
    /**
     * The false flag separates this instance from rewindForceAgg; this one is used only by
     * compactor, and rewindForceAgg only by forceCompactor.
     */
    val rewindAgg = new rewrites.RewindAggregations(env, false)
    val floatDice = new rewrites.MoveDiceOutOfAgg(env)
    val floatWiden = new rewrites.WidenRewrite(env)
    val sinkDice = new rewrites.DiceSinker(env) 
    val normalizeGroupings = new rewrites.NormalizeGroupings(env)

    // commuting rewrites
    val reduceCommutaticeDicers = new rewrites.ReduceCommutativeDicerSets(env)
    val flattenFilterDiceChains = new rewrites.FlattenFilterDiceChains(env)
    val liftAttributeFilters = new rewrites.LiftAttributeFilter(env)
    val groupDicers = new rewrites.GroupDicersSetIntoDice(env)
    val canonizeGroupings = new rewrites.CanonicalizeAggGroupings(env)
    val normalizeAgg = new rewrites.NormalizeAgg(env)
    val prevSink = new rewrites.PrevSinkRewrite(env)
    val redCommFilterSet = new rewrites.ReduceCommutativeFilterSet(env)
    val redCommDiceSet = new rewrites.ReduceCommutativeDiceSet(env)
    val rewriteCFS = new rewrites.RewriteFilterIntoCFS(env)
    val rewriteCDS = new rewrites.RewriteFilterIntoCDS(env)

    // rewrite groups
    val lifting = 
      // floatDice and floatWiden also run later inside ironer, so dice and widen nodes get a
      // second chance to float after normalizing and commuting.
      new RepeatStrategy(env).add(
        new InnermostStrategy(env)
          .add(aggFilterComm)
          .add(floatDice)
          .add(aggArithComm)
          .add(liftRelabel)
          .add(liftSplit)
          .add(floatWiden)
      )

    val forceCompactor =
      new BottomUpStrategy(env).add(rewindForceAgg)

    val ovrride = 
      new RepeatStrategy(env).add(
        new InnermostStrategy(env).add(aggOverComm)
      )

    /**
     * liftFilterQueries and liftDiceQueries come after rewriteCFS and rewriteCDS here, so they can
     * work on the filter and dice sets those rewrites have just produced.
     */
    val normalizer = 
      new BottomUpStrategy(env)
        .add(aggDecompose)
        .add(desugarOver)
        .add(emptyRewrite)
        .add(normalizeTop)
        .add(liftComparison)
        .add(rewriteCFS)
        .add(rewriteCDS)
        .add(liftFilterQueries)
        .add(liftDiceQueries)
        .add(arith)

    /**
     * Holds the last six rewrites of normalizer, dropping aggDecompose, desugarOver, emptyRewrite
     * and normalizeTop, and runs after compactor in the full pipeline.
     */
    val normalizer2 = 
      new BottomUpStrategy(env)
        .add(liftComparison)
        .add(rewriteCFS)
        .add(rewriteCDS)
        .add(liftFilterQueries)
        .add(liftDiceQueries)
        .add(arith)

    val unwinder =
      new TopDownStrategy(env).add(unwindAgg)

    val commuter = 
      new BottomUpStrategy(env)
        .add(redCommFilterSet)
        .add(redCommDiceSet)
        .add(reduceCommutaticeDicers)
        .add(liftAttributeFilters)
        .add(flattenFilterDiceChains)

    /**
     * One RepeatStrategy holds two sub-strategies: innermost lifting and floating first, then a
     * bottom-up normalizeGroupings pass.
     */
    val ironer = 
      new RepeatStrategy(env)
        .add(
          new InnermostStrategy(env)
            .add(liftFilterQueries)
            .add(liftDiceQueries)
            .add(floatDice)
            .add(floatWiden)
        )
        .add(
          new BottomUpStrategy(env).add(
            normalizeGroupings
          )
        )

    val settle = 
      new RepeatStrategy(env).add(
        new InnermostStrategy(env).add(sinkDice)
      )

    val compactor = 
      new BottomUpStrategy(env)
        .add(rewindAgg)
        .add(canonizeGroupings)
        .add(normalizeAgg)
        .add(flattenFilterDiceChains)

    val materializer = 
      new BottomUpStrategy(env)
        .add(groupDicers)
        .add(castSimplify)

    /**
     * desugarOver also appears in normalizer, so override desugaring runs again alongside the
     * post-phase substitution at the end.
     */
    val postSubsts = 
      new RepeatStrategy(env).add(
        new TopDownStrategy(env)
          .add(prevSink)
          .add(desugarOver)
          .add(postSubst)
      )

    // common composites
    val fullRewrites = Seq(
      "unwinder1"     -> unwinder,
      "lifting"       -> lifting,
      "forcedCompactor"   -> forceCompactor,
      "override"      -> ovrride,
      "normalizer"    -> normalizer,
      "unwinder2"     -> unwinder,
      "commuter"      -> commuter,
      "ironer"        -> ironer,
      "settle"        -> settle,
      "compactor"     -> compactor,
      "normalizer2"   -> normalizer2,
      "commuter2"     -> commuter,
      "materializer"  -> materializer,
      "postsubst"     -> postSubsts
    )

    /**
     * filter keeps the order of fullRewrites and drops only the two unwinder stages, leaving 12 of
     * the 14. It matches by stage name, so renaming a stage changes what this set contains.
     */
    val cheapRewrites =
      fullRewrites.filter { 
        case (name, _) => 
          !Set("unwinder1", "unwinder2").contains(name)
      }

    /**
     * Covers only normalizer then commuter, with none of the lifting, compaction or
     * materialization stages.
     */
    val minimalRewrites = Seq[(String, Strategy)](
      "normalizer"    -> normalizer,
      "commuter"      -> commuter
    )

    /**
     * The three entries cover every case object of the sealed RewriteSet, so the lookup in
     * freshOptimizeProto finds a pipeline for each of them.
     */
    val rewriteMap = Map[RewriteSet, Seq[(String, Strategy)]](
      FullRewrites -> fullRewrites,
      CheapRewrites -> cheapRewrites,
      MinimalRewrites -> minimalRewrites
    )
  }

  /**
   * Executes all phases of optimization on the given expression
   */
  private def freshOptimizeProto(
    expr: MeasureExpr,
    rewriteSet: RewriteSet = FullRewrites
  ): MeasureExpr = 
  {
    val rewrites = Rewrites.rewriteMap(rewriteSet)

    // execute rewrites
    var next: MeasureExpr = expr

    var timeMap = Map[String, Long]()

    // Stages run in Seq order. For FullRewrites, unwinder and commuter each run twice, under
    // different stage names.
    for ((name, rewrite) <- rewrites)
    {
      val startTime = System.nanoTime

      next = rewrite.rewriteExpr(next)

      val endTime = System.nanoTime

      timeMap += name -> (endTime - startTime)
    }

    for ((name, time) <- timeMap)
    {
    }

    next
  }

  override def optimize(expr: AltExpr, rewriteSet: RewriteSet = FullRewrites):
    AltExpr =
  {
    // Only the proto is optimized; the result is wrapped in a new AltExpr built with this
    // optimizer's env.
    AltExpr(freshOptimizeProto(expr.proto, rewriteSet))(env)
  }

  override def cacheOptimize(expr: AltExpr, rewriteSet: RewriteSet = FullRewrites)
    (implicit cache: OptimizerCache): AltExpr =
  {
    // The cache key pairs the set with the expression, so one expression optimized under
    // FullRewrites and under CheapRewrites gives two separate entries.
    cache.getOptExpr(rewriteSet -> expr) match {
      // This binding shadows the parameter expr; it is the cached optimized result, which is
      // returned without running any rewrite.
      case Some(expr) => {
        expr
      }
      case None => {
        // On a miss the work matches optimize, and the result is stored under the same key before
        // it is returned.
        val optExpr = AltExpr(freshOptimizeProto(expr.proto, rewriteSet))(env)
        cache.cacheOptExpr(rewriteSet -> expr, optExpr)
        optExpr
      }
    }
  }
}
