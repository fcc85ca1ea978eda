/*
 * Sets of label names, ordered by subset inclusion in both directions.
 */
package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.ast.Name

case class Space(labels: Set[Name]) {
  def ≤(that: Space) = <=(that)
  def <=(that: Space) = labels.subsetOf(that.labels)

  def ≥(that: Space) = >=(that)
  def >=(that: Space) = that.labels.subsetOf(labels)

  /**
   * Compares label sets only, matching any Space.
   */
  override def equals(that: Any): Boolean = that match {
    case Space(thatLabels) => labels == thatLabels
    case _ => false
  }
}
