package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.ast.Name
import com.dalbelix.ast.logiql.{Environment => LogiqlEnvironment, Predicate => LogiqlPredicate, Type}
import com.dalbelix.bloxweb.Workspace
import com.dalbelix.bloxweb.measure.cubiql.{LogiQLConversion, Surface}

import Dimension.Level

/**
 * Completes a model that asks for it (complete_model): every predicate of the workspace's logic
 * whose keys are entities of levels in distinct dimensions, with at most one value, and that the
 * model does not use otherwise, becomes a metric of the same name at the point of those levels,
 * labeled by their dimensions.
 *
 * Completion declares no new logic, so the logic environment comes back unchanged and install
 * has nothing to install.
 */
class Completer(workspace: Workspace, install: Boolean, logiqlEnv: LogiqlEnvironment) {

  def complete(model: Model): (LogiqlEnvironment, Model) = {
    // The level and dimension of each entity type that backs exactly one level.
    val levelOfEntity: Map[Name, (Name, Level)] =
      (for {
        dim <- model.dims.values.toSeq
        level <- dim.levels.values
        entity <- level.impl match {
          case Types.Named(name) => Some(name)
          case _ => None
        }
      } yield entity -> (dim.name, level)).groupBy(_._1).collect {
        case (entity, Seq((_, dimLevel))) => entity -> dimLevel
      }

    // Predicates the model already uses: metrics, level attributes and level maps.
    val used: Set[Name] =
      model.metrics.values.flatMap(_.impl match {
        case Surface.MetricImplPredicate(pred) => Some(pred.name)
        case _ => None
      }).toSet ++
      model.dims.values.flatMap(dim =>
        dim.levels.values.flatMap(_.attrs.values.map(_.pred.name)) ++
          dim.edges.map(_.map.name))

    val newMetrics: Map[Name, Metric] =
      logiqlEnv.predicates.values.flatMap { pred =>
        if (model.metrics.contains(pred.name) || used.contains(pred.name) ||
            pred.refmode || pred.constructor || logiqlEnv.types.contains(pred.name))
          None
        else
          metricOf(pred, levelOfEntity).map(pred.name -> _)
      }.toMap

    (logiqlEnv, model.copy(metrics = model.metrics ++ newMetrics))
  }

  private def metricOf(pred: LogiqlPredicate,
                       levelOfEntity: Map[Name, (Name, Level)]): Option[Metric] = {
    val optLevels = pred.keys.map {
      case Type.Entity(entity, _) => levelOfEntity.get(entity)
      case _ => None
    }
    val optValueType: Option[Option[Types.T]] = pred.values match {
      case Seq() => Some(None)
      case Seq(typ) => LogiQLConversion.convert(typ).map(Some(_))
      case _ => None
    }
    if (pred.keys.isEmpty || optLevels.exists(_.isEmpty) || optValueType.isEmpty) None
    else {
      val labeled = optLevels.flatten
      val labels = labeled.map(_._1)
      if (labels.distinct.size != labels.size) None
      else {
        val keyOrder = KeyOrder(labeled)
        val point = Point.of(labeled.toMap)
        val sig = Signature.singleValued(point, optValueType.get)
        Some(Metric(Some(sig), Some(keyOrder), Surface.MetricImplPredicate(Predicate(pred.name)),
          Surface.MetricAux(None, None, None, None)))
      }
    }
  }
}
