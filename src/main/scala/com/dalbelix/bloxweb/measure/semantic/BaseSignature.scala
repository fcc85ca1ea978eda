/*
 * Pairs a point with a value type, deriving a scalar type, a numeric id and printed text.
 */
package com.dalbelix.bloxweb.measure.semantic

import Types._

case class BaseSignature
    (point: Point,
     valueType: ValueType) extends Signature
{
  val scalarType: Option[T] =
    ValueType.scalarType(valueType)

  lazy val id: BigInt =
    // Equals 221 × point id + value type id; point 2 and type 5 give 447.
    BigInt(17) * (BigInt(13) * point.id) + valueType.id

  override def toString: String = {
    val sb: StringBuilder = new StringBuilder()
    sb ++= point.toString

    valueType match {
      case SingleType(scalar) =>
        sb ++= " => " ++= scalar.toString
      case SetType(scalar) =>
        sb ++= " => Set(" ++= scalar.toString ++= ")"
      // A position-only signature prints just the point.
      case PositionType =>
    }

    sb.toString
  }
}
