/*
 * Factory methods build base signatures from a point and a value type, each dropping the point's
 * hierarchies. Other methods swap the scalar type of an existing signature. An absent scalar type
 * yields a position-only signature.
 */
package com.dalbelix.bloxweb.measure.semantic

import Types._

object Signature {
  def baseSignature(point: Point, valueType: ValueType): BaseSignature =
    BaseSignature(point.forgetHierarchies, valueType)

  def singleValued(point: Point, typ: T): BaseSignature =
    BaseSignature(point.forgetHierarchies, SingleType(typ))

  def setValued(point: Point, typ: T): BaseSignature =
    BaseSignature(point.forgetHierarchies, SetType(typ))

  def positionOnly(point: Point): BaseSignature =
    BaseSignature(point.forgetHierarchies, PositionType)

  /**
   * Without a type only the position is kept, so singleValued(p, None) equals positionOnly(p).
   */
  def singleValued(point: Point, optType: Option[T]): BaseSignature =
    optType match {
      case Some(typ) => singleValued(point, typ)
      case None => positionOnly(point)
    }

  def setValued(point: Point, optType: Option[T]): BaseSignature =
    optType match {
      case Some(typ) => setValued(point, typ)
      case None => positionOnly(point)
    }

  /**
   * Keeps the single or set shape and replaces only the scalar; for example, SetType(a) with
   * Some(b) gives SetType(b).
   */
  def changeValueType(sig: BaseSignature, optType: Option[T]): BaseSignature =
    (sig.valueType, optType) match {
      case (PositionType, Some(ty2)) => ???
        // not supported

      case (SingleType(_), Some(ty2)) =>
        BaseSignature(sig.point, SingleType(ty2))

      case (SetType(_), Some(ty2)) =>
        BaseSignature(sig.point, SetType(ty2))

      // An absent type drops any value and leaves the position only.
      case (_, None) =>
        BaseSignature(sig.point, PositionType)
    }

  def changeValueType(sig: BaseSignature, typ: T): BaseSignature =
    changeValueType(sig, Some(typ))
}

abstract class Signature {
  def point: Point
  def valueType: ValueType
  def scalarType: Option[T]

  def id: BigInt
}
