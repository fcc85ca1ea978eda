/*
 * Double-valued literal with sign, rounding, sqrt and log operators plus conversions; it casts to
 * all kinds except Boolean.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.ast.Name
import com.dalbelix.bloxweb.measure.semantic.{Types, OperatorBuiltins}
import Types._
import OperatorBuiltins.{Names => OpNames}

case class FloatConstant(f: Double) extends Constant {
  val castPartial: PartialFunction[T, Constant] = {
    case String => StringConstant(f.toString)
    // toInt truncates toward zero and saturates at the Int bounds, with NaN giving 0, so -2.9
    // becomes -2.
    case Int => IntConstant(f.toInt)
    case Float => this
    case Decimal => DecimalConstant(BigDecimal(f))
  }

  val opPartial: PartialFunction[Name, Constant] = {
    case OpNames.Abs => FloatConstant(f.abs)
    case OpNames.Negate => FloatConstant(-f)
    case OpNames.FloatToDecimal => DecimalConstant(BigDecimal(f))
    case OpNames.FloatToInt => IntConstant(f.toInt)
    case OpNames.Sqrt => FloatConstant(math.sqrt(f))
    // Math results are not checked: log(0) is -Infinity and log or sqrt of a negative is NaN, each
    // still wrapped as a FloatConstant.
    case OpNames.Log => FloatConstant(math.log(f))
    case OpNames.Floor => FloatConstant(math.floor(f))
    case OpNames.Ceil => FloatConstant(math.ceil(f))
  }
}
