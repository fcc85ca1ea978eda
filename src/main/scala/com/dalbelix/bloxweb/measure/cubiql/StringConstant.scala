/*
 * String literal whose case and length operators always succeed, while parsing into numbers may
 * fail. op and cast are overridden so numeric conversions run through numericConvert and give None
 * on bad text, falling back to the lifted partial functions for everything else.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.ast.Name
import com.dalbelix.bloxweb.measure.semantic.{Types, OperatorBuiltins}
import Types._
import OperatorBuiltins.{Names => OpNames}

case class StringConstant(s: String) extends Constant {
  // yields None when the string does not parse as a number
  private def numericConvert(f: () => Constant): Option[Constant] =
    try {
      Some(f())
    }
    catch {
      case nfe: NumberFormatException => None
    }

  val opPartial: PartialFunction[Name, Constant] = {
    case OpNames.ToLower =>
      StringConstant(s.toLowerCase)
    case OpNames.ToUpper =>
      StringConstant(s.toUpperCase)
    case OpNames.Length =>
      IntConstant(s.length)
  }

  val castPartial: PartialFunction[T, Constant] = {
    case String => this
  }

  /**
   * Parsing sits outside opPartial because a partial function cannot report failure per value;
   * "12" with StringToInt gives IntConstant(12), while "1.5" gives None.
   */
  override def op(name: Name): Option[Constant] = {
    name match {
      case OpNames.StringToFloat =>
        numericConvert(() => FloatConstant(s.toDouble))
      case OpNames.StringToInt =>
        numericConvert(() => IntConstant(s.toInt))
      case OpNames.StringToDecimal =>
        numericConvert(() => DecimalConstant(BigDecimal(s)))
      case _ =>
        opPartial.lift(name)
    }
  }

  /**
   * A Boolean target reaches castPartial, which only knows String, so it yields None.
   */
  override def cast(typ: T): Option[Constant] = {
    typ match {
      case Int =>
        numericConvert(() => IntConstant(s.toInt))
      case Float =>
        numericConvert(() => FloatConstant(s.toDouble))
      case Decimal =>
        numericConvert(() => DecimalConstant(BigDecimal(s)))
      case _ => castPartial.lift(typ)
    }
  }
}
