/*
 * Handles a request that applies a batch of updates. validate rejects repeated writes to the same
 * target. process compiles the updates into exec clauses and install declarations, appends them to
 * the program, and converts the resulting queries to core expressions. Those expressions are kept
 * in mutable state, so checkParams and queryCommands see an empty set until process has run. When
 * query predicates are enabled, queryCommands turns each non-inlined expression into a query
 * command; there are no setup commands, and responses are returned unchanged.
 */
package com.dalbelix.bloxweb.measure

import semantic._
import cubiql._
import cubiql.Core.{Param, Expr => CoreExpr}
import cubiql.Surface.{Expr => SurfaceExpr}
import cubiql.UpdateLang._
import LogLevel._
import MeasureUtils._
import ProblemResult._
import com.dalbelix.bloxweb.HandlerUtils

import com.dalbelix.connect.BloxCommand
import BloxCommand.Command

import com.dalbelix.common.logging.Logger

import com.dalbelix.ast.{Name => BloxName}

import com.dalbelix.common.profiling.TimingProfiler

class UpdateRequest(updates: Seq[Update],
                    inverses: Inverses,
                    editLocks: EditLocks,
                    fixedLocks: FixedLocks,
                    dimLocks: DimensionLocks,
                    stab: SymbolTable,
                    logger: Logger) extends Request {

  private var processed = false

  /**
   * Empty until process assigns it; checkParams and queryCommands read it afterwards.
   */
  private var exprs: Set[CoreExpr] = Set()

  def checkParams(params: Map[Param, SurfaceExpr]): Set[Problem] =
    Helper.checkParams(exprs, params, stab)

  val needsProcessing = true

  def validateMetricUpdate(
    metric: BloxName,
    updates: Seq[Update]): Set[Problem] =
  {
    val updateKindPoints = updates.map {
      update =>
      (update.kind, Analysis.point(update.input)(stab))
    }

    // Counts identical (kind, point) pairs, so two updates of the same kind at the same point give
    // a count of 2 and one error.
    val kindPointCount =
      updateKindPoints.groupBy(x => x).mapValues(_.size)

    val excessKindPoints =
      kindPointCount.filter({ case (kp, count) => (count > 1) })

    (excessKindPoints.toSet[((UpdateLang.Kind.T, Point), Int)].map { case ((kind, point), count) =>
      Problem(Problem.Request, Problem.Error,
        "Multiple " + kind + "s to " + metric + " at the intersection " +
        point)
    })
  }

  def validate(): Set[Problem] = {
    val problemss =
      // A metric target accepts several updates as long as no kind and point pair repeats;
      // attribute, level and level-map targets accept only one update each.
      for ((target, updates) <- updates.groupBy(_.target)) yield {
        target match {
          case Target.Metric(metric) => validateMetricUpdate(metric, updates)
          case _: Target.Attribute | _: Target.Level | _: Target.LevelMap =>
            if (updates.size > 1)
              Set(Problem(Problem.Request, Problem.Error,
                "Multiple updates to " + target + "."))
            else
              Set[Problem]()
        }
      }

    problemss.toSet.flatten
  }

  def process(prog0: Program): (Program, Set[CoreExpr]) = {
    val processStartTime = System.nanoTime

    // Now process the updates
    val (queries, clauses, decls) = UpdateHelper.compileUpdates(updates,
        inverses, editLocks, fixedLocks, dimLocks)(stab, logger)

    // Only the compile step falls inside the logged interval; extending the program and converting
    // the expressions are not timed.
    val updatesTime = System.nanoTime

    val prog1 =
      prog0.
        extendExec(clauses).
        extendInstall(decls)

    if (MeasureState.logLevel >= Perf) {
      val sb = new StringBuilder
      sb ++= "Update processing time: "
      (sb ++= TimingProfiler.nanosToString(updatesTime - processStartTime)) += '\n'
      HandlerUtils.logMessage(logger, "UpdateRequest timings", sb.toString)
    }

    exprs =
      map(queries, (e: SurfaceExpr) => CoreConversion.convert(e)(stab))(implicitly, stab).force

    processed = true

    (prog1, exprs)
  }

  def setupCommands: Set[Command] = Set()
  def queryCommands = {
    if (MeasureState.queryPredicates) {
      // Inlined expressions are dropped, and each remaining one becomes a command that names its
      // predicate by qualified id.
      exprs.flatMap(_.expressions).filter(e => !CoreAnalysis.isInlined(e)(stab)
        ).map(e =>
        Command.newBuilder.setQueryPredicate(
          BloxCommand.QueryPredicate.newBuilder.setPredicate(
            BloxCommand.PredicateName.newBuilder().setGlobalName(
              BloxCommand.GlobalPredicateName.newBuilder().
                setQualifiedName(CoreAnalysis.predId(e)(stab)))
          )
        ).build).toSeq
    } else {
      Seq()
    }
  }

  val readOnly = false

  def buildResponse(
    responses: Seq[BloxCommand.CommandResponse],
    builder: MeasureProtocol.Response.Builder) =
  {
    responses
  }
}
