/*
 * Keys overloads by domain vector, converting any lookup Seq to Vector first.
 */
package com.dalbelix.bloxweb.measure.semantic

import Types._

case class Operator(impls: Map[Vector[T], OpImpl]) {
  def atDomain(dom: Seq[T]): Option[OpImpl] = impls.get(dom.toVector)

  def implNames = impls.values.map(_.predicate).toSet
}
