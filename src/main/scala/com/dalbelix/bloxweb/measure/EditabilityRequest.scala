package com.dalbelix.bloxweb.measure

import com.dalbelix.bloxweb.measure.MeasureProtocol.MetricInter
import com.dalbelix.bloxweb.measure.MeasureProtocol.Response
import com.dalbelix.bloxweb.measure.cubiql.Analysis
import com.dalbelix.bloxweb.measure.cubiql.Core.Expr
import com.dalbelix.bloxweb.measure.cubiql.Core.Param
import com.dalbelix.bloxweb.measure.cubiql.ProtobufConversion
import com.dalbelix.bloxweb.measure.cubiql.Surface
import com.dalbelix.bloxweb.measure.cubiql.UpdateHelper
import com.dalbelix.bloxweb.measure.cubiql.UpdateHelper.MetricUpdate
import com.dalbelix.bloxweb.measure.semantic.Point
import com.dalbelix.bloxweb.HandlerUtils
import com.dalbelix.common.collection.Maps
import com.dalbelix.common.logging.Logger
import com.dalbelix.common.profiling.TimingProfiler
import com.dalbelix.common.relationship
import com.dalbelix.connect.BloxCommand.Command
import com.dalbelix.connect.BloxCommand.CommandResponse
import com.dalbelix.ast.Name

class EditabilityRequest(edited: Set[(Name, Surface.Intersection)], 
  visible: Set[(Name, Surface.Intersection)],
  inverses: Map[Name, List[Map[Name, Surface.Expr]]],
  editLocks: Map[Name, Set[Surface.Expr]],
  stab: SymbolTable, logger: Logger) 
  extends Request {

  val needsProcessing = false

  val readOnly = true //Indicates that the request does not perform database writes

  def validate: Set[Problem] = Set()

  /**
   * The request does no query or setup work. The whole analysis runs in buildResponse.
   */
  def process(prog: Program): (Program, Set[Expr]) = (prog, Set())

  /** Metric inverses and graph describing their compositions. */

  private val graph = UpdateHelper.computeInverseGraph(inverses, stab)

  //Edited and visible intersections are converted to points, which are
  //then used to form value constraints for the inverse graph.

  private val editedPoints =
    edited.map { case (metricName, inter) =>
      (metricName, Point.of(inter)(Environment_to_Model(stab)))
    }

  private val visiblePoints =
    visible.map { case (metricName, inter) =>
      (metricName, Point.of(inter)(Environment_to_Model(stab)))
    }

  //Edit constraints are grouped by metric: each metric name is mapped to a
  //set of points.

  //Edit locks of the model and of the request are combined; every locked
  //metric gets both an aggregation and a non-aggregation lock update.

  private val allEditLocks = 
    UpdateHelper.unionLocks(Seq(stab.getEnvironment.model.editLocks, editLocks))

  private val allEditLockUpds = 
    allEditLocks.keySet.map(UpdateHelper.notAggUpd) ++
    allEditLocks.keySet.map(UpdateHelper.aggUpd)

  private val allEditPoints: Map[Name, Set[Point]] =
    allEditLocks.map { case (metricName, exprs) =>
      (metricName, exprs.map(expr => Analysis.point(expr, stab)))
    }

  //This map includes points for edited cells and edit-locked regions,
  //grouped by metric name.
  private val groupedEdits =
    // A metric with both edits and locks gets the union of both point sets.
    Maps.unionWith(
      editedPoints.groupBy(_._1).mapValues( _.unzip._2 ),
      allEditPoints)(
      (mn : Name, 
       points1: Set[Point], 
       points2: Set[Point]) => points1 ++ points2)

  private def checkPointConsistent(point: Point, points: Set[Point]): Boolean =
    // Consistent means the point is ordered (equal, less or greater) relative to every existing
    // edit point. An empty set gives true.
    points.forall(p => p.compareOrdered(point) != relationship.Incomparable)
 
  private def checkPointConsistent(metricName: Name, point: Point): Boolean =
    //if the metric name is not in the group then there are no numeric edits 
    //for the metric
    if(!groupedEdits.contains(metricName)) true
    else checkPointConsistent(point, groupedEdits(metricName))

  /**
   * Check for potential inconsistencies related to multiple edits
   * mapping to the same agg cells and regions.
   */
  private def checkCurrentEditPointsConsistent(): Boolean =
    groupedEdits.forall { case (metricName, points) =>
      // Every point is compared against each of the others. With zero or one point a
      // metric is consistent by definition.
      points.size <= 1 || points.forall(p => checkPointConsistent(p, points - p))
    }

  private def consistent(updates: Set[MetricUpdate]): Boolean = {
    val goal = UpdateHelper.updatesGoal(updates, graph, stab)
    // Lock updates are always added, so any solution must also respect every aggregated and
    // non-aggregated lock.
    val initialState = UpdateHelper.InverseLogic.initialState ++ updates ++ 
      allEditLockUpds
    // Only one solution is sought. Existence alone decides consistency.
    goal.solveOnce(initialState).isDefined
  }

  def setupCommands: Set[Command] = Set()

  def queryCommands: Seq[Command] = Seq()

  def checkParams(params: Map[Param, Surface.Expr]): Set[Problem] = Set()

  def buildResponse(responses: Seq[CommandResponse], 
    builder: Response.Builder): Seq[CommandResponse] = {
    try {
      val startTime = System.nanoTime

      val absEdits = editedPoints.map { case(metricName, point) =>
        UpdateHelper.metricUpdate(metricName, point, graph, stab) 
      }

      val editabilityResponse =
        MeasureProtocol.EditabilityResponse.newBuilder

      // If the existing edits already conflict, no editable points are reported and consistent is
      // false.
      if(checkCurrentEditPointsConsistent && consistent(absEdits)) {
        // We filter points first to be equal or less than the current points 
        // related to a given metric name as it would not make sense to allow 
        // selection in vicinities completely beyond those that can currently be 
        // selected.
        for {
          (metricName, point) <- visiblePoints
          rel = Analysis.point(Surface.mkMetric(metricName), 
              stab).compareOrdered(point)
          // Only points at or below the metric's own intersection qualify. Incomparable and
          // coarser points are dropped.
          if rel == relationship.Equals || 
              rel == relationship.LessThan
          update = UpdateHelper.metricUpdate(metricName, point, graph, stab)
          // Each visible point is tested alone against the current edits. Accepted points are not
          // added to absEdits, so two points may each pass but not together.
          if checkPointConsistent(metricName, point) &&
            consistent(absEdits + update)
        } editabilityResponse.addEditable(MetricInter.newBuilder.setMetric(
              metricName.text).setInter(
                ProtobufConversion.convert(point.intersection)))

        editabilityResponse.setConsistent(true)
      } else {
        editabilityResponse.setConsistent(false)
      }

      builder.setEditability(editabilityResponse)

      val endTime = System.nanoTime
      if (MeasureState.logLevel >= LogLevel.Perf){
        HandlerUtils.logMessage(logger, "Editability analysis", 
          "Search time: " + TimingProfiler.nanosToString(endTime - startTime) +
          '\n')
      }
    } catch {
      // Any failure becomes a problem on the builder. If it happens before setEditability, the
      // response carries no editability section.
      case e: Throwable => 
        val problem = Problem(Problem.Exception, Problem.Error,
          "Exception while processing editability request: " + e.getMessage())
        builder.addProblem(problem.toProtoBuf)
    }
    // This request never issues follow-up commands.
    Seq()
  }

}
