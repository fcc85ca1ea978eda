/*
 * Represents a rollup of a core expression at a point, with two flags; equality compares
 * CoreAnalysis.rollupId values, while hashing uses an id built from the fields.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.bloxweb.measure.semantic.Point

case class RollupExpr(expr: Core.Expr, point: Point, positionOnly: Boolean, inlined: Boolean) {
  override def equals(that: Any): Boolean = {
    that match {
      case that: RollupExpr => {
        val thisRollupId = CoreAnalysis.rollupId(this)
        val thatRollupId = CoreAnalysis.rollupId(that)
        return thisRollupId == thatRollupId
      }

      case _ => return false
    }
  }

  override lazy val hashCode = id.hashCode

  override def toString(): String = {
    var buf = ""
    buf += "rollup {\n"
    buf += "  expr = " + expr.toString + "\n"
    buf += "  point = " + point.toString + "\n"
    buf += "  positionOnly = " + positionOnly.toString + "\n"
    buf += "  inlined = " + inlined.toString + "\n"
    buf += "}"

    return buf
  }

  /**
   * The flags pick different multipliers. For example, expr.id 2 and point.id 5 give base 31;
   * positionOnly true gives 527; inlined false gives 15283.
   */
  lazy val id : BigInt = {
    val base = (BigInt(13) * expr.id) + point.id

    val basePO =
      if (positionOnly)
        (BigInt(17) * base)
      else
        (BigInt(19) * base)

    val baseInlined =
      if (inlined)
        (BigInt(23) * basePO)
      else
        (BigInt(29) * basePO)

    baseInlined
  }
}
