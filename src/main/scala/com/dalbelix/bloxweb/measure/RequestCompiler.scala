/*
 * Turns a batch of measure requests into two LogiQL blocks, one to install and one to execute, and
 * then into blox commands. compileRequest seeds a queue of core expressions. generateLogic drains
 * that queue through processExpr, which compiles each expression's sub-expressions, rollups and
 * dimension paths before the expression itself, and defers aggregations into groups that
 * compileAggs emits at the end. Every step replaces the shared immutable currentProgram, whose
 * predicates count as installed alongside the workspace's. compile runs generation, asynchronous
 * installation and generateCommands in that order while holding the symbol table lock, and
 * releases it on failure or once commands are built.
 */
package com.dalbelix.bloxweb.measure

import scala.collection.mutable

import com.google.common.util.concurrent.{Futures, ListenableFuture}

import com.dalbelix.ast.Name
import com.dalbelix.bloxweb.ConnectBloxUtils
import com.dalbelix.bloxweb.HandlerUtils
import com.dalbelix.bloxweb.measure.cubiql._
import com.dalbelix.bloxweb.measure.lang.{Analysis, CoreCompiler}
import com.dalbelix.bloxweb.measure.cubiql.Core.Aggregation
import com.dalbelix.bloxweb.measure.cubiql.CoreAnalysis._
import com.dalbelix.bloxweb.measure.semantic._
import com.dalbelix.common.profiling.TimingProfiler
import com.dalbelix.ast.logiql
import com.dalbelix.ast.logiql.Clause
import com.dalbelix.ast.logiql.DerivationType
import com.dalbelix.ast.logiql.Predicate
import com.dalbelix.common.{ListenableFutureHelper, Timer}
import com.dalbelix.common.logging.Logger
import com.dalbelix.connect.BloxCommand

/**
 * Compiles requests into commands that can be executed. During the compilation,
 * a SymbolTable keeps track of the installed predicates and of cached compiled clauses.
 */

object RequestCompiler {
  /**
   * Maps each core param to the surface expression supplied as its value. Literal values become
   * rel commands in generateCommands; any other expression is compiled by compileParam as the
   * param's source predicate.
   */
  type RelMap = Map[Core.Param, Surface.Expr]
}

import RequestCompiler._

class RequestCompiler(requests: Seq[Request], rels: RelMap)(implicit symbolTable: SymbolTable, logger: Logger) {

  /**
   * The symbol table viewed as an Environment, passed to the CoreAnalysis and Helper calls.
   */
  private val env: Environment = symbolTable
  /**
   * FIFO of core expressions still to process, fed by compileRequest and addClausesExprs and
   * drained by generateLogic.
   */
  private val exprWorkQueue = mutable.Queue[Core.Expr]()
  /**
   * Deferred aggregations grouped by aggId, then keyed by predicate name, so an aggregation whose
   * predicate already sits in its group is kept once; compileAggs emits each group together.
   */
  private val aggWorkMap = mutable.Map[BigInt, mutable.Map[Name, Aggregation]]()
  /**
   * Params already compiled; processExpr skips these, and generateCommands compares rel names
   * against this set to find unused rels.
   */
  private var usedRels = Set[Core.Param]()
  /**
   * Program under construction; each extend call replaces it, and its preds count as installed in
   * isPredicateInstalled.
   */
  private var currentProgram = Program.empty

  /**
   * Blocks named by dialogue metric implementations; each becomes an exec-inactive-block command
   * sent ahead of the query.
   */
  private val dialogueBlocks: mutable.Set[Name] = mutable.Set()

  // Compilation counters and timings, reported at Perf log level
  var numAggs: Int = 0
  var numCachedAggs: Int = 0
  /**
   * Times in this group are nanosecond sums of System.nanoTime differences, formatted by
   * TimingProfiler.nanosToString in the Perf report.
   */
  var aggCompTime: Long = 0
  var numExprs: Int = 0
  var numCachedExprs: Int = 0
  var exprCompTime: Long = 0
  var numRecalc: Int = 0
  var recalcCompTime: Long = 0
  var numParam: Int = 0
  var paramCompTime: Long = 0
  var numRollup: Int = 0
  var numCachedRollup: Int = 0
  var rollupCompTime: Long = 0
  var numPaths: Int = 0
  var pathCompTime: Long = 0

  /**
   * Looks in the workspace's LogiQL predicates first and falls back to indexing
   * currentProgram.preds, so the name is expected to be present in one of them; isPredicateDefined
   * calls this only after the workspace reports the name installed.
   */
  private def getPredicate(predName: Name): Predicate = {
    val lbEnv = symbolTable.getEnvironment.logiql
    lbEnv.predicates.get(predName) match {
      case Some(p) => p
      case None => currentProgram.preds(predName)
    }
  }

  private def isPredicateInstalled(predName: Name) =
    symbolTable.getEnvironment.isPredicateInstalled(predName) ||
    currentProgram.preds.contains(predName)

  /**
   * Stricter than isPredicateInstalled for workspace predicates: one whose derivation is Unknown,
   * that is declared without known rules, counts as undefined so its metric is still compiled,
   * while anything already in currentProgram counts as defined.
   */
  private def isPredicateDefined(predName: Name) = {
    if (symbolTable.getEnvironment.isPredicateInstalled(predName) &&
        getPredicate(predName).derv != DerivationType.Unknown) {
      true
    } else if (currentProgram.preds.contains(predName)) {
      true
    } else {
      false
    }
  }

  private def isExprInstalled(expr: Core.Expr) = {
    val predName = Name.of(predId(expr))
    isPredicateInstalled(predName)
  }

  private def isExprDefined(expr: Core.Expr) = {
    val predName = Name.of(predId(expr))
    isPredicateDefined(predName)
  }

  /**
   * Nothing is scheduled when the aggregation's predicate is already installed. Otherwise it joins
   * the group for its aggId, and only the first aggregation per predicate name is kept. For
   * example, two aggregations sharing an aggId but with distinct predIds end up as one group of
   * two.
   */
  private def scheduleAgg(agg: Core.Aggregation) = {
    val predId = Name.of(CoreAnalysis.predId(agg))
    if (!isPredicateInstalled(predId) ) {
      val aggId = CoreAnalysis.aggId(agg, env)
      if (!aggWorkMap.contains(aggId)) {
        aggWorkMap.put(aggId, mutable.Map[Name, Aggregation]())
      }
      val collectedAggs = aggWorkMap(aggId)
      if (!collectedAggs.contains(predId)) {
        collectedAggs.put(predId, agg)
      }
    }
  }

  /**
   * Clauses from extendExec go into the program's exec block and those from extendInstall into its
   * install block; extend leaves the choice to Program through the materialized flag.
   */
  private def extendExec(clause: Clause.T) = {
    currentProgram = currentProgram.extendExec(clause)
  }

  private def extendExec(clauses: Iterable[Clause.T]) = {
    currentProgram = currentProgram.extendExec(clauses)
  }

  private def extendInstall(clause: Clause.T) = {
    currentProgram = currentProgram.extendInstall(clause)
  }

  private def extendInstall(clauses: Iterable[Clause.T]) = {
    currentProgram = currentProgram.extendInstall(clauses)
  }

  private def extend(materialized: Boolean, clause: Clause.T) = {
    currentProgram = currentProgram.extend(materialized, clause)
  }

  private def extend(materialized: Boolean, clauses: Iterable[Clause.T]) = {
    currentProgram = currentProgram.extend(materialized, clauses)
  }

  /**
   * Simplifies the clauses, adds them to the exec block when exec is set and to the install block
   * otherwise, converts the surface expressions to core, and enqueues them so generateLogic
   * processes them later. compileParam relies on the returned set to get its single converted
   * expression.
   */
  def addClausesExprs(exprs: Set[Surface.Expr], clauses: Set[Clause.T],
                      exec: Boolean = false): Set[Core.Expr] = {
    val simpleClauses = clauses.map(_.simplify)

    if (exec) {
      extendExec(simpleClauses)
    } else {
      extendInstall(simpleClauses)
    }

    val cExprs = ProblemResult.map(exprs, CoreConversion.convert(_: Surface.Expr)).force

    exprWorkQueue ++= cExprs

    cExprs
  }

  /**
   * Looks up the recalc formula for the metric under its recalc rule among the environment's rules
   * and compiles it from the metric's own base point to the recalc point, applying the optional
   * transforms. The clauses go to the exec block when the metric is volatile (in the EDB or IDB
   * set) and to the install block otherwise. A missing formula raises an exception response. Time
   * is counted even when the recalc is already defined.
   */
  private def compileRecalc(recalc: Core.ParamMetric) = {
    numRecalc += 1
    val start = System.nanoTime();
    if(!isExprDefined(recalc)) {
      val (volatileEDB, volatileIDB) = recalc.getVolatile
      val metricName = recalc.name
      val aggPoint = recalc.point
      val ruleName = recalc.recalcRuleName
      val transforms = recalc.optTransform
      val (exprs, clauses) = Analysis.findFormula(metricName, ruleName,
                                                  symbolTable.getEnvironment.rules.values.toSeq) match {
        case Some(formula) => {
          val basePoint = symbolTable.getEnvironment.model.getMetric(metricName).sig.point
          val compiler = new CoreCompiler(basePoint, Some(aggPoint), transforms, volatileEDB, volatileIDB)
          compiler.compile(formula, symbolTable.getEnvironment, Some(ruleName))
          (compiler.exprs, compiler.clauses)
        }
        case None => QueryUtils.throwExceptionResponse(
          s"Could not find recalc formula for metric $metricName in $ruleName")
      }
      addClausesExprs(exprs, clauses,
        volatileEDB.contains(recalc.name) || volatileIDB.contains(recalc.name))
    }
    val end = System.nanoTime();
    recalcCompTime += (end-start)
  }

  /**
   * Declares the param's backing predicate in the exec block if needed. A nullary predicate gets
   * degenerate input clauses. Otherwise a translation rule copies a source predicate into the
   * backing predicate, translating key levels and the scalar value type. Every param reaching here
   * is recorded in usedRels.
   */
  private def compileParam(param: Core.Param) = {
    numParam += 1
    val start = System.nanoTime();
    val pred = predicate(param, env = env)
    if (!isPredicateInstalled(pred.name)) {
      extendExec(Clause.PredDecl(pred))
    }
    if (pred.arity == 0) {
      extendExec(Helper.degenerateInputClauses(pred))
    } else {
      val name = Helper.relPredName(param.name.text)

      val valType = param.sig.scalarType.map(LogiQLConversion.convert)
      val valTrans = valType.map(typ =>
              Helper.translationFor(Names.value_internal, typ, env))

      // With only on output type + value type per param, each rel needs to be mapped
      // into the backing pred of the param

      val optExpr = rels.get(param).filter(expr => !expr.isInstanceOf[Surface.Literal])

      val (transInfo, sourcePred) = optExpr match {
        case None => {
          val inputName = Name.of(name + "_asInput")
          val transInfo = param.keyOrder.map{ case (key, level) => Helper.translationFor(level, env)}
          // The signature must agree with the backing predicate's functionality. With two key
          // levels and a scalar type, a SingleType signature gives 2 key types and 1 value type;
          // any other signature folds the value into the keys, giving 3 key types and none as
          // values.
          val (keyTypes, valTypes) = param.sig.valueType match {
            case sigs: Types.SingleType => {
              if (pred.valueArity == 0)
                QueryUtils.throwExceptionResponse(
                  s"Parameter ${param}'s backing predicate ${pred.name} is not functional but its signature is.")
              (transInfo.map(_.inputType), valTrans.map(_.inputType).toSeq)
            }
            case _ => {
              if (pred.valueArity > 0)
                QueryUtils.throwExceptionResponse(
                  s"Parameter ${param}'s backing predicate ${pred.name} is functional but its signature is not.")

              (transInfo.map(_.inputType) ++ valTrans.map(_.inputType).toSeq, Seq())
            }
          }

          val sourcePred = Predicate(inputName, keyTypes, valTypes, DerivationType.EDB, true)

          if (!isPredicateInstalled(inputName)) {
            extendExec(Seq(Clause.PredDecl(sourcePred)))
          }
          (transInfo, sourcePred)
        }
        case Some(sExpr) => {
          // Converting the rel expression also enqueues it, so the expression is later compiled
          // and the predicate named by its predId holds the source tuples; the key levels then
          // need no translation.
          val cExpr = addClausesExprs(Set(sExpr), Set()).head
          val inputName = Name.of(predId(cExpr))

          val sourcePred = predicate(cExpr, env = env)
          val transInfo = param.keyOrder.map { case (_, level) => {
            val typ = LogiQLConversion.convert(level.impl)
            Helper.LevelTranslationInfo(level.name, typ, None)
          }}
          (transInfo, sourcePred)
        }
      }

      val translationRule = Helper.mkTranslationRule(pred, sourcePred, transInfo, valTrans)
      extendExec(Seq(translationRule))
    }

    usedRels += param
    val end = System.nanoTime();
    paramCompTime += (end-start);
  }

  /**
   * A named metric with a partitioned primary rule has that formula compiled at the metric's own
   * point, with exec or install chosen by volatility as in compileRecalc. Any other metric only
   * has its predicate declared, materialized or not, unless that predicate is already installed.
   */
  private def compileMetric(metric: Core.Metric) = {
    if (!isExprDefined(metric)) {
      val primaryMap = symbolTable.getEnvironment.partitionedRules
      metric.optName match {
        case Some(metricName) if primaryMap.contains(metricName) =>
          val basePoint = metric.sig.point
          val (volatileEDB, volatileIDB) = metric.getVolatile
          val compiler = new CoreCompiler(basePoint, None, None, volatileEDB, volatileIDB)
          val (formula,_,optRuleName) = primaryMap(metricName)
          compiler.compile(formula, symbolTable.getEnvironment, optRuleName)
          addClausesExprs(compiler.exprs, compiler.clauses,
            volatileEDB.contains(metricName) || volatileIDB.contains(metricName))
        case _ =>
          if (!isExprInstalled(metric)) {
            extend(isMaterialized(metric, env.logiql),
                   Clause.PredDecl(predicate(metric, env = env)))
          }
      }
    }
  }

  /**
   * The cache lookup avoids regenerating code but not emitting it: cached clauses are added to the
   * program on every call. A fresh result holds an optional comment, the predicate declaration and
   * the CodeGen rules, and is cached in that form.
   */
  private def compileExpr(expr: Core.Expr) = {
    numExprs += 1
    val start = System.nanoTime();
    var clauses: Seq[Clause.T] = Seq()
    symbolTable.getCompiled(expr) match {
      case Some(cachedClauses) => {
        numCachedExprs += 1
        clauses = cachedClauses
      }
      case None => {
        val pred = predicate(expr, env = env)

        if (MeasureState.emitComments) {
          clauses :+= Clause.Comment(expr.toString)
        }
        clauses :+= Clause.PredDecl(pred)
        clauses ++= CodeGen.compile(expr, pred)
        symbolTable.cacheCompiled(expr, clauses)
      }
    }
    extend(isMaterialized(expr, env.logiql), clauses)
    val end = System.nanoTime();
    exprCompTime += (end-start);
  }

  /**
   * Skipped when the rollup's predicate is installed. Otherwise its clauses come from the cache or
   * from a declaration plus CodeGen rollup rules, and the dimension paths the rollup walks are
   * compiled after it.
   */
  private def compileRollup(rollup: RollupExpr) = {
    numRollup += 1
    val start = System.nanoTime();
    val rollId = Name.of(rollupId(rollup))

    if (!isPredicateInstalled(rollId)) {
      var clauses: Seq[Clause.T] = Seq()
      symbolTable.getCompiled(rollup) match {
        case Some(cachedClauses) => {
          numCachedRollup += 1
          clauses = cachedClauses
        }
        case None => {
          if (MeasureState.emitComments) {
            clauses :+= Clause.Comment(rollup.toString)
          }
          val pred = CoreAnalysis.predicate(rollup, env)
          clauses :+= Clause.PredDecl(pred)
          clauses ++= CodeGen.compileRollupRule(rollup)
          symbolTable.cacheCompiled(rollup, clauses)
        }
      }
      extend(isMaterialized(rollup, env), clauses)

      val rollPaths = pathsRollup(rollup, env)
      compilePaths(rollPaths)
    }
    val end = System.nanoTime();
    rollupCompTime += (end-start);
  }

  /**
   * Each path's subdivisions are added to the set. Simple paths and already installed ones are
   * skipped, and the rest always go to the install block. numPaths counts every path considered,
   * skipped ones included.
   */
  private def compilePaths(paths: Iterable[Dimension.Path]) = {
    val start = System.nanoTime();
    val subdivisionPaths = paths.flatMap(_.subdivide)
    val allPaths = paths ++ subdivisionPaths
    numPaths += allPaths.size
    for (path <- allPaths) {
      val pathId = Name.of(CoreAnalysis.pathId(path))
      if (!path.isSimple && !isPredicateInstalled(pathId)) {
        extendInstall(CodeGen.compilePath(path))
      }
    }
    val end = System.nanoTime();
    pathCompTime += (end-start);
  }

  /**
   * When the default-value optimization applies, the optimized expression is processed and the
   * aggregation's predicate is defined as a copy of it, so nothing is deferred. Otherwise the
   * aggregated expression is processed, key sorts also get a rollup to the point of the grouping
   * levels, paths for the levels the groupings add are compiled, and the aggregation is deferred
   * to compileAggs.
   */
  def compileAggregation(agg: Core.Aggregation) = {
    val Core.Aggregation(method, expr, groupings, _, _) = agg

    val optOptimizedAgg = if (MeasureState.defaultValueAgg) {
      Helper.defaultValueAgg(agg, env)
    } else {
      None
    }

    optOptimizedAgg match {
      case Some(optimizedAgg) => {
        processExpr(optimizedAgg)

        extend(isMaterialized(optimizedAgg, env.logiql),
               Set(Clause.PredDecl(predicate(agg, env = env)),
                   CodeGen.compileCopy(optimizedAgg, agg)))
      }
      case _ => {
        processExpr(expr)

        if (method == Core.Aggregation.Method.KeySort) {
          // Key sorting dices by a rollup to the point of the grouping levels
          val lLevels = Helper.coreGroupingsToLevels(groupings)
          val contextPoint = Point.ofLabeled(lLevels)
          compileRollup(dicerRollup(expr, contextPoint, true, env))
        }
        val aggPoint = Helper.coreApplyGroupings(expr.sig.point, groupings)
        // The difference between the grouped point and the expression's point yields the parts
        // whose paths the aggregation walks.
        val diffPaths = (aggPoint - expr.sig.point).map(_.paths)
        diffPaths.foreach(compilePaths)
        scheduleAgg(agg)
      }
    }
  }

  /**
   * Params are compiled once, guarded by usedRels, while dialogue metric params are compiled on
   * every visit and their block is recorded. After the defined or installed check, children are
   * processed before the expression itself, so their declarations, rollups and paths enter the
   * program ahead of the parent's clauses.
   */
  private def processExpr(expr: Core.Expr): Unit = {
    expr match {
      case param: Core.Param => {
        if (!usedRels.contains(param)) {
          compileParam(param)
        }
      }
      case _ =>
    }

    expr match {
      case metric: Core.Metric => {
        metric.impl match {
          case dialogue: Core.MetricImplDialogue => {
            dialogue.params.foreach { param =>
              compileParam(param)
            }
            dialogueBlocks.add(dialogue.block)
          }
          case _ =>
        }
      }
      case _ =>
    }

    // Metrics use the stricter defined check, so an installed but rule-less metric predicate is
    // still compiled; other expressions stop once their predicate is installed or already in the
    // program.
    if ((expr.isInstanceOf[Core.Metric] && isExprDefined(expr)) ||
        (!expr.isInstanceOf[Core.Metric] && isExprInstalled(expr)))
    {
      return
    }

    expr match {
      case Core.Attribute(_, name, _, _) => {
        compileExpr(expr)
      }
      case Core.Literal(_, _, _, _) => {
        compileExpr(expr)
      }
      // This case comes before the Metric case, so a ParamMetric that is also a Metric is compiled
      // as a recalc.
      case paramMetric: Core.ParamMetric => {
        compileRecalc(paramMetric)
      }
      case metric: Core.Metric => {
        compileMetric(metric)
      }
      case Core.Composite(_, exprs, _, _) => {
        exprs.foreach(e => processExpr(e))
        compileExpr(expr)
      }
      case agg: Core.Aggregation => {
        compileAggregation(agg)
      }
      // Each dicer is processed and then rolled up to the diced expression's point, using the
      // dice's inlined flag, before the dice itself is compiled.
      case Core.Dice(diceExpr, dicers, _, _, _) => {
        processExpr(diceExpr)

        val contextPoint = diceExpr.sig.point
        val exprInlined = isInlined(expr)

        dicers.foreach { dicer =>
          processExpr(dicer)
          compileRollup(dicerRollup(dicer, exprInlined, contextPoint, env))
        }

        compileExpr(expr)
      }
      case Core.Prev(prevExpr, _, _) => {
        processExpr(prevExpr)
        compileExpr(expr)
      }
      case Core.Delta(_, deltaExpr, _, _) => {
        processExpr(deltaExpr)
        compileExpr(expr)
      }
      // As with Dice, but each comparison's expression gets a comparison rollup to the filtered
      // expression's point.
      case Core.Filter(filterExpr, comparisons, _, _, _) => {
        processExpr(filterExpr)

        val contextPoint = filterExpr.sig.point
        val exprInlined = isInlined(expr)

        comparisons.foreach { comparison =>
          processExpr(comparison.expr)

          compileRollup(compRollup(comparison.expr, exprInlined, contextPoint, env))
        }

        compileExpr(expr)
      }
      // The right side is always rolled up to the left side's point, never inlined.
      case Core.Difference(left, right, _, _) => {
        processExpr(left)
        processExpr(right)

        // A dicer rollup is used when either side is position only
        val contextPoint = left.sig.point
        val inlined = false
        val rollup = if (left.isPositionOnly || right.isPositionOnly) {
          dicerRollup(right, contextPoint, inlined, env)
        } else {
          compRollup(right, contextPoint, inlined, env)
        }

        compileRollup(rollup)
        compileExpr(expr)
      }
      case Core.Cast(castExpr, typ, _, _) => {
        processExpr(castExpr)
        compileExpr(expr)
      }
      case Core.Drop(dropExpr, _, _) => {
        processExpr(dropExpr)
        compileExpr(expr)
      }
      // The operands' meet is folded from the top point. For each operand, the paths from its
      // extra parts down to that meet are compiled. For example, with operands at points over A
      // and B and over A only, the meet is over A and B's paths are compiled.
      case Core.OpApply(op, exprs, _, _) => {
        exprs.foreach(processExpr)

        val exprPoints = exprs.map(_.sig.point)
        val glbPoint = exprPoints.foldLeft(Point.top)(_ ⨅ _)
        val diffPaths = exprPoints.flatMap(_ - glbPoint).flatMap(_.paths)

        compilePaths(diffPaths)
        compileExpr(expr)
      }
      // Only the part of the expression's point not shared with the target point needs paths
      // compiled.
      case Core.Widen(widenExpr, point, _, _) => {
        processExpr(widenExpr)

        val exprPoint = widenExpr.sig.point
        val diffPaths = (exprPoint - (exprPoint ⨅ point)).map(_.paths)
        diffPaths.foreach(compilePaths)
        compileExpr(expr)
      }
      case Core.Promote(promoteExpr, drill, _, _) => {
        processExpr(promoteExpr)
        compileExpr(expr)
      }
      case Core.Demote(demoteExpr, drill, _, _) => {
        processExpr(demoteExpr)
        compileExpr(expr)
      }
      case Core.Relabel(_, relabelExpr, _, _) => {
        processExpr(relabelExpr)
        compileExpr(expr)
      }
      case Core.Split(_, splitExpr, _, _) => {
        processExpr(splitExpr)
        compileExpr(expr)
      }
      // Any other expression kind becomes an exception response.
      case _ => QueryUtils.throwExceptionResponse(s"Unexpected expression: ${expr}")
    }
  }

  /**
   * Runs after every expression is processed, since processing is what fills aggWorkMap. Each
   * group takes its clauses from the cache under its aggId, or gets a declaration for every
   * aggregation plus one shared CodeGen pass.
   */
  def compileAggs() = {
    val start = System.nanoTime();
    for ((aggId, aggMap) <- aggWorkMap) {
      val aggs = aggMap.values
      var clauses: Seq[Clause.T] = Seq()
      numAggs += aggs.size
      symbolTable.getCompiled(aggId) match {
        case Some(cachedClauses) => {
          numCachedAggs += aggs.size
          clauses = cachedClauses
        }
        case None => {
          for (agg <- aggs) {
            val pred = CoreAnalysis.predicate(agg, env = env)

            if (MeasureState.emitComments) {
              clauses :+= Clause.Comment(agg.toString)
            }
            clauses :+= Clause.PredDecl(pred)
          }
          clauses ++= CodeGen.compileAggs(aggs)
        }
      }

      // we use the first aggregation in a collection of shape-equivalent ones
      // to determine if all of them should be materialized
      extend(isMaterialized(aggs.head, env.logiql), clauses)
    }
    val end = System.nanoTime();
    aggCompTime += (end-start);
  }

  /**
   * The request rewrites the program itself and returns further expressions to compile.
   */
  def compileRequest(request: Request) = {
    val (newProgram, exprs) = request.process(currentProgram)
    currentProgram = newProgram
    exprWorkQueue ++= exprs
  }

  /**
   * Carries the timer to generateCommands, so its ticks span generation, installation and
   * environment update in the Perf report.
   */
  case class LogicResult(timer: Timer, installBlock: logiql.Block, execBlock: logiql.Block) {}

  /**
   * Order matters: requests first, then the expression queue, then the deferred aggregations. The
   * timer ticks bound each stage for the Perf report. At Debug level both blocks are logged as
   * LogiQL text or, for any other code format, as protobuf text.
   */
  def generateLogic(requestsToProcess: Seq[Request], timer: Timer): LogicResult = {
    timer.tick("RequestCompiler.startTime")

    requestsToProcess.foreach(compileRequest _)

    timer.tick("RequestCompiler.requestTime")

    // The loop re-checks emptiness because processing can enqueue more expressions through
    // addClausesExprs.
    while (!exprWorkQueue.isEmpty) {
      val expr = exprWorkQueue.dequeue
      processExpr(expr)
    }
    compileAggs()

    timer.tick("RequestCompiler.exprTime")

    val installBlock = currentProgram.installBlock

    val execBlock = currentProgram.execBlock

    symbolTable.getEnvironment

    if (MeasureState.logLevel >= LogLevel.Debug) {
      val (installCode, execCode) = MeasureState.codeFormat match {
        case "logiql" => (installBlock.toString, execBlock.toString)
        case _ => (installBlock.toProtoBuf.toString, execBlock.toProtoBuf.toString) // proto
      }

      HandlerUtils.logMessage(logger, "Installed measure logic", installCode)
      HandlerUtils.logMessage(logger, "Query measure logic", execCode)
    }

    LogicResult(timer, installBlock, execBlock)
  }

  /**
   * A failed installation is passed on as is. Otherwise the installed block's declared predicates
   * are recorded in the symbol table, logs are written, and the commands are assembled. Any
   * exception is turned into a ProblemFailure carrying its message and stack trace.
   */
  def generateCommands(logicResult: LogicResult,
    installResult: ProblemResult[Unit]):
    ProblemResult[Seq[BloxCommand.Command]] = {
    val timer = logicResult.timer
    val installBlock = logicResult.installBlock
    val execBlock = logicResult.execBlock

    installResult match {
      case ProblemFailure(problems) => ProblemFailure(problems)
      case _ => {
        try { // catch any errors to report them as problems
          timer.tick("RequestCompiler.installTime")

          symbolTable.updatePredicates(installBlock.declaredPreds)

          timer.tick("RequestCompiler.envTime")

          if (MeasureState.logLevel >= LogLevel.Debug) {
            val sb = StringBuilder.newBuilder
            for(pred <- installBlock.declaredPreds) {
              sb ++= pred.name.text
              sb += '\n'
            }
            HandlerUtils.logMessage(logger, "DB Lifetime installed predicates",
              sb.toString())
          }

          if (MeasureState.logLevel >= LogLevel.Perf) {
            val sb = StringBuilder.newBuilder

            sb ++= "Request processing time: "
            sb ++= timer.diffString("RequestCompiler.startTime",
              "RequestCompiler.requestTime")
            sb += '\n'
            sb ++= "Query logic generation time: "
            sb ++= timer.diffString("RequestCompiler.requestTime",
              "RequestCompiler.exprTime")
            sb += '\n'
            sb ++= s"   Aggregation compilation time ($numAggs aggs, $numCachedAggs cached): "
            sb ++= TimingProfiler.nanosToString(aggCompTime)
            sb += '\n'
            sb ++= s"   Recalc compilation time ($numRecalc recalcs): "
            sb ++= TimingProfiler.nanosToString(recalcCompTime)
            sb += '\n'
            sb ++= s"   Rollup compilation time ($numRollup rollups, $numCachedRollup cached): "
            sb ++= TimingProfiler.nanosToString(rollupCompTime)
            sb += '\n'
            sb ++= s"   Param compilation time ($numParam params): "
            sb ++= TimingProfiler.nanosToString(paramCompTime)
            sb += '\n'
            sb ++= s"   Path compilation time ($numPaths paths): "
            sb ++= TimingProfiler.nanosToString(pathCompTime)
            sb += '\n'
            sb ++= s"   Other expression compilation time ($numExprs exprs, $numCachedExprs cached): "
            sb ++= TimingProfiler.nanosToString(exprCompTime)
            sb += '\n'
            sb ++= "Logic installation time: "
            sb ++= timer.diffString("RequestCompiler.exprTime",
              "RequestCompiler.installTime")
            sb += '\n'
            sb ++= "Environment update time: "
            sb ++= timer.diffString("RequestCompiler.installTime",
              "RequestCompiler.envTime")
            sb += '\n'

            HandlerUtils.logMessage(logger, "Request installation timings", sb.toString())
          }

          // Compared by name: with rels for p and q where only p was compiled, q is warned about
          // and its rel command is dropped.
          val unusedRels = rels.keySet.map(k => k.name) -- usedRels.map(k =>
            k.name)

          // Only literal values yield rel commands; non-literal values were compiled into the
          // logic by compileParam.
          val relCommands = rels.toSeq.filter { case (param, paramValue) =>
            !unusedRels.contains(param.name) }.flatMap { case (param, paramValue) =>
            val optExpr = paramValue match {
              case lit: Surface.Literal => Some(lit)
              case _ => None
            }
            optExpr.map(Helper.relCommand(param, _))
          }
          val warnings = unusedRels.map(
            unusedRel => Problem(Problem.Request, Problem.Warning,
              s"Parameter $unusedRel is not used in the request"))

          val dialogueCommands = dialogueBlocks
            .map(block => ConnectBloxUtils.buildExecInactiveBlock(block.text)).toSeq

          // Dialogue blocks run first, then the exec block, if Helper yields a command for it,
          // then the rel commands loading literal values.
          val commands = dialogueCommands ++ Helper.execCommand(execBlock, symbolTable).toSeq ++ relCommands

          ProblemSuccess(commands, warnings)
        } catch {
          case ex: Throwable =>
            ProblemFailure(Set(Problem(Problem.Exception, Problem.Error,
              ex.getMessage, None, ex.getStackTrace)))
        }
      }
    }
  }

  /**
   * Compile incoming measure requests into blox commands that can be executed.
   */
  def compile(optFaultPoint: Option[String], timer: Timer, clientId: String = ""):
    ListenableFuture[ProblemResult[Seq[BloxCommand.Command]]]
  = {
    // Fault points RequestCompiler0 through RequestCompiler3 inject failures before, during and
    // after logic generation and before installation.
    if (optFaultPoint == Some("RequestCompiler0")) {
      Futures.immediateFuture(ProblemFailure(Set(Problem(Problem.Request,
              Problem.Error, "Failure injected at the beginning of RequestCompiler.compile"))))
    } else {
      val requestsToProcess = requests.filter(_.needsProcessing)

      // With no request needing processing, the result is an empty success and the lock is never
      // taken.
      if (requestsToProcess.isEmpty) {
        Futures.immediateFuture(ProblemSuccess(Seq()))
      } else {
        // Generation runs inside a flatMap callback on an already completed future, with the
        // symbol table locked for it.
        val logicFuture = ListenableFutureHelper.flatMap(Futures.immediateFuture(()), { (_: Unit) =>

          val result = if (optFaultPoint == Some("RequestCompiler1")) {
            ProblemFailure[LogicResult](Set(Problem(Problem.Request,
                    Problem.Error, "Failure injected before generating measure logic")))
          } else {
            symbolTable.lock()

            // An exception here unlocks at once, since the later steps only pass the failure
            // through and would not unlock.
            val generatedLogicResult = try {
              ProblemSuccess(generateLogic(requestsToProcess, timer))
            } catch {
              case ex: Throwable =>
                symbolTable.unlock
                ProblemFailure[LogicResult](
                  Set(Problem(Problem.Exception, Problem.Error,
                      ex.getMessage, None, ex.getStackTrace)))
            }

            if (generatedLogicResult.isInstanceOf[ProblemSuccess[LogicResult]] &&
                optFaultPoint == Some("RequestCompiler2")) {
              symbolTable.unlock
              ProblemFailure[LogicResult](Set(Problem(Problem.Request,
                      Problem.Error, "Failure injected after generating measure logic")))
            } else {
              generatedLogicResult
            }
          }

          Futures.immediateFuture[ProblemResult[LogicResult]](result)
        })

        // If the generation future fails, the failure is logged and the lock released.
        ListenableFutureHelper.addOnFailure(logicFuture, { (t: Throwable) =>
          HandlerUtils.logMessage(logger, "Logic compilation failed", t.toString)
          symbolTable.unlock
        })

        ListenableFutureHelper.flatMap(logicFuture, { (logicResult: ProblemResult[LogicResult]) =>
          logicResult match {
            case failure @ ProblemFailure(_) =>
              Futures.immediateFuture[ProblemResult[Seq[BloxCommand.Command]]](ProblemFailure(failure.problems))
            case ProblemSuccess(logicResult, _) => {
              // The injected failure still reaches generateCommands, which passes it on before the
              // unlock below.
              val installFuture = if (optFaultPoint == Some("RequestCompiler3")) {
                Futures.immediateFuture(ProblemFailure(Set(Problem(Problem.Request, Problem.Error, "Failure injected before installing logic"))))
              } else {
                // install the logic asynchronously
                Helper.installBlockAsync(logicResult.installBlock, symbolTable.workspace, symbolTable.getEnvironment.logiql, logger, clientId)
              }

              ListenableFutureHelper.addOnFailure(installFuture, { (t: Throwable) =>
                HandlerUtils.logMessage(logger, "Logic installation failed", t.toString)
                symbolTable.unlock
              })

              // The lock is released only after generateCommands, because that step updates and
              // reads the symbol table.
              ListenableFutureHelper.flatMap(installFuture,{ (installResult: ProblemResult[Unit]) =>
                // use symbolTable's state to generate commands
                val problemResult = generateCommands(logicResult, installResult)
                // the compilation is done and the results are processed
                symbolTable.unlock
                Futures.immediateFuture(problemResult)
              })
            }
          }
        })
      }
    }
  }
}
