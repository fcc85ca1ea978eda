/*
 * Defines the data model for update statements: an Update pairs a target (metric, attribute, level
 * or level map) with a kind (spread or remove), a sequence of transforms and an input expression.
 * Each Transform optionally carries a spread kind and lists the qualified levels it distributes
 * over.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.ast
import Surface._

import com.dalbelix.bloxweb.measure.semantic.Types

object UpdateLang {
  object SpreadKind {
    /**
     * Primitive extends T, so a bare primitive can stand wherever a SpreadKind.T is expected, and
     * it is also the kind each composite component uses.
     */
    sealed abstract class Primitive extends T
    case object Even extends Primitive
    case object Delta extends Primitive
    case object Ratio extends Primitive
    case object Replicate extends Primitive
    case object EvenFloat extends Primitive
    case object RatioFloat extends Primitive

    case class CompositeComponent(
      label: ast.Name,
      dimension: ast.Name,
      kind: SpreadKind.Primitive)

    sealed abstract class T
    case class Named(name: ast.Name) extends T
    case class FractionParent(inter: Intersection, typ: Types.T) extends T
    case class Query(expr: Surface.Expr, optTyp: Option[Types.T]) extends T
    case class Composite(prims: Seq[CompositeComponent]) extends T
    case class ByMetric(metric: ast.Name) extends T
  }

  object Kind {
    sealed abstract class T
    case object Spread extends T
    case object Remove extends T
  }

  object Target {
    sealed abstract class T
    case class Metric(metric: ast.Name) extends T
    case class Attribute(attr: Surface.Attribute) extends T
    case class Level(level: Surface.QualifiedLevel) extends T
    case class LevelMap(child: Surface.QualifiedLevel,
      parent: Surface.QualifiedLevel) extends T
  }

  case class Transform(
    optSpreadKind: Option[SpreadKind.T],
    distribution: Seq[Surface.QualifiedLevel])

  /**
   * The default input is evaluated anew for every Update built without one, producing a variable
   * named by Cubinators.newName.
   */
  case class Update(
    target: Target.T,
    kind: Kind.T,
    transforms: Seq[Transform],
    input: Surface.Expr = mkVariable(Cubinators.newName))
}
