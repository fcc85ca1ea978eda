/*
 * Integer literal held as a Long, offering abs, negation and conversions to Decimal and Float;
 * every cast except Boolean succeeds.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.ast.Name
import com.dalbelix.bloxweb.measure.semantic.{Types, OperatorBuiltins}
import Types._
import OperatorBuiltins.{Names => OpNames}

case class IntConstant(i: Long) extends Constant {
  val castPartial: PartialFunction[T, Constant] = {
    case String => StringConstant(i.toString)
    case Int => this
    // Doubles hold integers exactly only up to 2^53, so larger Longs may be rounded.
    case Float => FloatConstant(i.toDouble)
    case Decimal => DecimalConstant(BigDecimal(i))
  }

  val opPartial: PartialFunction[Name, Constant] = {
    case OpNames.Abs => IntConstant(i.abs)
    case OpNames.Negate => IntConstant(-i)
    case OpNames.IntToDecimal => DecimalConstant(BigDecimal(i))
    case OpNames.IntToFloat => FloatConstant(i.toDouble)
  }
}
