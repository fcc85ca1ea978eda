/*
 * Gathers the names a parser can resolve from a pre-model, model or environment: metric and
 * operator names as text, parameters by name, and dimension values.
 */
package com.dalbelix.bloxweb.measure.parser

import com.dalbelix.ast.Name
import com.dalbelix.bloxweb.measure.cubiql.Surface
import com.dalbelix.bloxweb.measure.semantic._

case class IdentState
(
  metrics: Set[String],
  params: Map[String, Surface.Param],
  ops: Set[String],
  dims: Set[Dimension]
)

object IdentState
{
  /**
   * Starts empty except for the builtin operator names.
   */
  def empty =
    IdentState(
      Set.empty,
      Map.empty,
      OperatorBuiltins.builtinOperators.keySet.map(_.text),
      Set.empty)

  def mk
  (
    metrics: Set[Name],
    params: Map[String, Surface.Param],
    operators: Map[Name, Operator],
    dims: Map[Name, Dimension]
  ) =
    // Only the text of each Name is kept, and dimension keys are dropped in favour of their
    // values.
    IdentState(
      metrics.map(_.text),
      params,
      operators.keySet.map(_.text),
      dims.values.toSet
    )

  def fromPreModel(premodel: PreModel) =
    mk(premodel.metrics, Map.empty, premodel.operators, premodel.dims)

  def fromModel(model: Model) =
    mk(model.metrics.keySet, Map.empty, model.operators, model.dims)

  def fromEnvironment(env: com.dalbelix.bloxweb.measure.Environment) = {
    val model = env.model

    // Each variable signature becomes a parameter under its name text, with a base signature built
    // from the point's intersection and the value type.
    val params =
      env.varSignatures.map {
        case (k, sig) =>
          (k.text, Surface.mkParam(
            k, Surface.Signature.baseSignature(sig.point.intersection, sig.valueType)))
      }.toMap

    IdentState.mk(model.metrics.keySet, params, model.operators, model.dims)
  }
}
