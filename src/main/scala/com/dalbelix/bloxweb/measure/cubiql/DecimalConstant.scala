/*
 * Decimal literal backed by BigDecimal, with sign operators, conversions to Int and Float, and
 * casts to every other kind but Boolean, which yields None.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.ast.Name
import com.dalbelix.bloxweb.measure.semantic.{Types, OperatorBuiltins}
import Types._
import OperatorBuiltins.{Names => OpNames}

case class DecimalConstant(d: BigDecimal) extends Constant {
  val castPartial: PartialFunction[T, Constant] = {
    case String => StringConstant(d.toString)
    // toInt drops the fraction, so 2.7 becomes 2, then widens to the Long field.
    case Int => IntConstant(d.toInt)
    case Float => FloatConstant(d.toDouble)
    case Decimal => this
  }

  val opPartial: PartialFunction[Name, Constant] = {
    case OpNames.Abs => DecimalConstant(d.abs)
    case OpNames.Negate => DecimalConstant(-d)
    case OpNames.DecimalToInt => IntConstant(d.toInt)
    case OpNames.DecimalToFloat => FloatConstant(d.toDouble)
  }
}
