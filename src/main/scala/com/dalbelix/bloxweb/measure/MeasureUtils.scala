package com.dalbelix.bloxweb.measure

import com.dalbelix.ast.Name

import cubiql.Surface

/**
 * Names for the inverse and lock maps that requests carry, in the shapes that
 * semantic.ProtobufConversion gives them.
 */
object MeasureUtils {

  /** Per metric, the groups of inverses: each maps a metric to the expression computing it. */
  type Inverses = Map[Name, List[Map[Name, Surface.Expr]]]

  /** Per metric, the locked expressions whose values an update may convert. */
  type EditLocks = Map[Name, Set[Surface.Expr]]

  /** Per metric, the locked expressions whose values stay fixed. */
  type FixedLocks = Map[Name, Set[Surface.Expr]]

  /** Per dimension and level, the locked expressions. */
  type DimensionLocks = Map[(Name, Name), Set[Surface.Expr]]
}
