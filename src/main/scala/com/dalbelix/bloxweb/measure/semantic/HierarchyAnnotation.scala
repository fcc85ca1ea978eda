/*
 * Models an optional hierarchy annotation whose meet fails when two different hierarchies meet.
 */
package com.dalbelix.bloxweb.measure.semantic

import Dimension.Hierarchy

object HierarchyAnnotation {
  val default = HierarchyAnnotation(None)
}

case class HierarchyAnnotation(optHier: Option[Hierarchy]) {
  def ⨅(that: HierarchyAnnotation): Option[HierarchyAnnotation] =
    glb(that)

  def glb(that: HierarchyAnnotation): Option[HierarchyAnnotation] =
    (optHier, that.optHier) match {
      case (Some(_), None) => Some(this)
      case (None, Some(_)) => Some(that)
      // Hierarchies match by reference, not by equality, so two distinct ones have no meet.
      case (Some(h1), Some(h2)) => if (h1 eq h2) Some(this) else None
      case (None, None) => Some(this)
    }
}
