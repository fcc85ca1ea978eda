package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.ast.Name
import com.dalbelix.ast.logiql.{Clause, Delta => LDelta, Formula, Term}
import com.dalbelix.bloxweb.HandlerUtils
import com.dalbelix.bloxweb.measure.{CommonCodeGen, Environment, LogLevel, MeasureState, SymbolTable}
import com.dalbelix.bloxweb.measure.MeasureUtils._
import com.dalbelix.bloxweb.measure.QueryUtils.throwExceptionResponse
import com.dalbelix.bloxweb.measure.semantic.{KeyOrder, Point, Types}
import com.dalbelix.bloxweb.measure.surface.Substitute
import com.dalbelix.common.{Logic, relationship}
import com.dalbelix.common.logging.Logger

/**
 * Compiles update requests (spreads and removals of metric values) to delta rules, and decides,
 * for the editability request, whether a set of edits can be propagated through the metrics'
 * inverses without touching locked metrics.
 */
object UpdateHelper {
  import Surface._
  import UpdateLang._
  import Cubinators._

  /**
   * An update of a metric. An edit has the point it edits; a lock (no point) stands for every
   * update of the metric of its kind. agg is true for updates above the metric's own point, which
   * have to be spread down to it.
   */
  case class MetricUpdate(metric: Name, optPoint: Option[Point], agg: Boolean)

  /** Per metric, its alternative inverses: each names the metrics it recomputes. */
  case class InverseGraph(inverses: Map[Name, List[Set[Name]]]) {
    def alternatives(metric: Name): List[Set[Name]] = inverses.getOrElse(metric, List())
  }

  /** The search for a consistent propagation of updates; its state is the set of updates so far. */
  object InverseLogic extends Logic {
    type State = Set[MetricUpdate]

    val initialState: State = Set()
  }

  import InverseLogic._

  /** A lock of a metric against updates at its own point. */
  def notAggUpd(metric: Name): MetricUpdate = MetricUpdate(metric, None, false)

  /** A lock of a metric against updates above its own point. */
  def aggUpd(metric: Name): MetricUpdate = MetricUpdate(metric, None, true)

  /** The update of a metric at a point. */
  def metricUpdate(metric: Name, point: Point, graph: InverseGraph, stab: SymbolTable): MetricUpdate = {
    val basePoint = Analysis.point(mkMetric(metric), stab.getEnvironment)
    MetricUpdate(metric, Some(point), point != basePoint)
  }

  /** The locks of several sources, per metric. */
  def unionLocks(locks: Seq[Map[Name, Set[Surface.Expr]]]): Map[Name, Set[Surface.Expr]] =
    locks.foldLeft(Map[Name, Set[Surface.Expr]]()) { (acc, m) =>
      m.foldLeft(acc) { case (a, (name, exprs)) => a + (name -> (a.getOrElse(name, Set()) ++ exprs)) }
    }

  /** The graph of the inverses: for each metric, the metrics each of its inverses recomputes. */
  def computeInverseGraph(inverses: Inverses, stab: SymbolTable): InverseGraph =
    InverseGraph(inverses.map { case (metric, alternatives) =>
      metric -> alternatives.map(_.keySet - metric)
    })

  /**
   * Succeeds when every update can be propagated: for a metric with inverses, one of its inverses
   * is chosen and each metric it recomputes is updated at the same point, recursively; an update
   * fails on a lock of its kind on its metric and on an update of the same metric at a point not
   * ordered with its own.
   */
  def updatesGoal(updates: Set[MetricUpdate], graph: InverseGraph, stab: SymbolTable): Goal[Unit] =
    and(updates.toStream.map(propagate(_, graph, stab))).map(_ => ())

  private def propagate(update: MetricUpdate, graph: InverseGraph, stab: SymbolTable): Goal[Unit] = {
    val alternatives = graph.alternatives(update.metric)
    if (alternatives.isEmpty) Goal(())
    else or(alternatives.toStream.map { recomputed =>
      and(recomputed.toStream.map { metric =>
        for {
          state <- getState
          induced = update.optPoint.map(p => metricUpdate(metric, p, graph, stab))
            .getOrElse(update.copy(metric = metric))
          _ <- if (state.contains(induced)) Goal(())
               else for {
                 _ <- if (conflicts(induced, state)) fail[Unit] else Goal(())
                 _ <- setState(state + induced)
                 _ <- propagate(induced, graph, stab)
               } yield ()
        } yield ()
      }).map(_ => ())
    })
  }

  private def conflicts(update: MetricUpdate, state: State): Boolean =
    state.exists { other =>
      other.metric == update.metric && ((other.optPoint, update.optPoint) match {
        case (None, _) => other.agg == update.agg
        case (Some(p), Some(q)) => p.compareOrdered(q) == relationship.Incomparable
        case (Some(_), None) => false
      })
    }

  // ---- Compilation of updates --------------------------------------------------------------------

  /**
   * The queries whose predicates the update rules read, the update rules (for the exec block) and
   * the declarations to install. An update of a metric at its own point upserts the input; above
   * it, the input is spread down with the update's spread kind (even by default), leaving the cells
   * under fixed locks and under other updates of the metric unchanged. A removal retracts the
   * metric's values at the input's positions. Each update of a metric with inverses also upserts
   * the metrics of its first inverse from their expressions.
   */
  def compileUpdates(updates: Seq[Update], inverses: Inverses, editLocks: EditLocks,
                     fixedLocks: FixedLocks, dimLocks: DimensionLocks)
                    (stab: SymbolTable, logger: Logger): (Set[Surface.Expr], Seq[Clause.T], Seq[Clause.T]) = {
    implicit val env: Environment = stab.getEnvironment

    val compiled = updates.map { update =>
      update.target match {
        case Target.Metric(metric) =>
          val others = updates.filter(u => u != update && u.target == update.target)
          val locks: Set[(Surface.Expr, Option[Kind.T])] =
            unionLocks(Seq(fixedLocks, env.model.fixedLocks)).getOrElse(metric, Set()).map(l => (l, None: Option[Kind.T])) ++
              others.map(u => (u.input, Some(u.kind): Option[Kind.T]))
          val (query, delta) = update.kind match {
            case Kind.Spread => (spreadQuery(metric, update, locks), LDelta.Upsert)
            case Kind.Remove => (removeQuery(metric, update), LDelta.Retract)
          }
          val inverseUpdates = inverses.getOrElse(metric, List()).headOption.toSeq.flatMap(_.toSeq)
            .filter(_._1 != metric)
            .map { case (recomputed, expr) => (recomputed, expr, LDelta.Upsert) }
          ((metric, query, delta) +: inverseUpdates).map { case (m, q, d) => (q, updateRule(m, q, d)) }

        case target =>
          throwExceptionResponse(s"Updates of $target are not supported")
      }
    }.flatten

    if (MeasureState.logLevel >= LogLevel.Debug)
      HandlerUtils.logMessage(logger, "Update queries", compiled.map(_._1).mkString("\n\n"))

    (compiled.map(_._1).toSet, compiled.map(_._2), Seq())
  }

  /** "delta metric[keys] = v <- query[keys] = v", through the metric's update predicate. */
  private def updateRule(metric: Name, query: Surface.Expr, delta: LDelta.T)(implicit env: Environment): Clause.T = {
    val metricExpr = CoreConversion.convert(mkMetric(metric): Surface.Expr)(env).force
    val pred = CoreAnalysis.predicate(metricExpr, true, env)
    val valDecl = metricExpr.sig.scalarType.map(t => Clause.VarDecl(Name.fresh(Some("upd")), LogiQLConversion.convert(t)(env)))
    val head = CommonCodeGen.keyOrderAtom(pred, CoreAnalysis.keyOrder(metricExpr, env),
      valDecl.map(d => (d.name, metricExpr.isFunctional)), delta, env = env)
    val body = CommonCodeGen.exprOptDeclFormula(query, valDecl, env = env)
    Clause.Rule(valDecl.toSet, Set(), Seq(head), body)
  }

  private def removeQuery(metric: Name, update: Update)(implicit env: Environment): Surface.Expr = {
    val basePoint = Analysis.point(mkMetric(metric), env)
    mkDice(mkMetric(metric), List(mkWiden(mkDrop(update.input), basePoint.intersection)), false)
  }

  private def spreadQuery(metric: Name, update: Update, locks: Set[(Surface.Expr, Option[Kind.T])])
                         (implicit env: Environment): Surface.Expr = {
    val target = mkMetric(metric)
    val basePoint = Analysis.point(target, env)
    val sourcePoint = Analysis.point(update.input, env)
    if (sourcePoint == basePoint) update.input
    else {
      val typ = Analysis.typeOf(target, env).getOrElse(
        throwExceptionResponse(s"Cannot spread to metric $metric, which has no values"))
      val kind = update.transforms.flatMap(_.optSpreadKind).headOption.getOrElse(SpreadKind.Even)
      val method = Surface.Aggregation.Method.Total
      val spread = kind match {
        case SpreadKind.Even => evenQuery(basePoint, sourcePoint, typ, env)
        case SpreadKind.EvenFloat => evenFloatQuery(basePoint, sourcePoint, typ, env)
        case SpreadKind.Ratio => ratioEvenQuery(basePoint, sourcePoint, typ, env)
        case SpreadKind.RatioFloat => ratioEvenFloatQuery(basePoint, sourcePoint, typ, env)
        case SpreadKind.Replicate => replicateQuery(basePoint, sourcePoint, typ)
        case SpreadKind.Delta => deltaQuery(basePoint, sourcePoint, typ, env)
        case SpreadKind.ByMetric(spreadMetric) =>
          ratioEvenSpreadMetricQuery(mkMetric(spreadMetric), basePoint, sourcePoint, typ, env)
        case other => throwExceptionResponse(s"The spread kind $other is not supported")
      }
      // the variables of the spread queries, from the outermost to the innermost
      val outer = Map[Name, Surface.Expr](
        oldName -> aggregateOld(target, basePoint, sourcePoint, method),
        oldFixedName -> oldFixed(basePoint, sourcePoint, Some(typ), method, env),
        newFixedName -> newFixed(sourcePoint, Some(typ), method, locks, env),
        fixedBelowName -> fixedBelow(basePoint, sourcePoint, locks, env))
      val inner = Map[Name, Surface.Expr](
        newName -> update.input,
        targetName -> target,
        baseOldName -> target,
        fixedBelowName -> fixedBelow(basePoint, sourcePoint, locks, env))
      new Substitute(Map(), inner).substituteInto(new Substitute(Map(), outer).substituteInto(spread))
    }
  }

  private def aggregateOld(target: Surface.Expr, basePoint: Point, sourcePoint: Point,
                           method: Surface.Aggregation.Method.T)(implicit env: Environment): Surface.Expr =
    Helper.aggregateToLevel(target, basePoint, sourcePoint, method, env)
}
