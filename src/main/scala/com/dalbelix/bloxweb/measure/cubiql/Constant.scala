/*
 * Base of the literal constants: each subclass supplies partial functions for its unary operators
 * and its casts, and op and cast lift them so an unsupported name or type yields None instead of a
 * MatchError. The remaining helpers dispatch by pattern on the concrete kinds to render, type,
 * zero-test and number a constant.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.ast.Name
import com.dalbelix.bloxweb.measure.semantic.Types
import Types._

abstract class Constant {
  val opPartial: PartialFunction[Name, Constant]

  def op(name: Name): Option[Constant] = opPartial.lift(name)

  val castPartial: PartialFunction[T, Constant]

  def cast(typ: T): Option[Constant] = castPartial.lift(typ)

  /**
   * Decimals get a trailing d, so 2.5 prints as 2.5d while toPlainString gives 2.5; floats carry f
   * in both.
   */
  override def toString =
    this match {
      case DecimalConstant(_) =>
        toPlainString + "d"
      case _ =>
        toPlainString
    }

  def toPlainString =
    this match {
      case StringConstant(s) => "\"" + s + "\""
      case IntConstant(i) => i.toString
      case FloatConstant(f) => f.toString + "f"
      case DecimalConstant(d) => (d + 0.0).toString // TODO better?
      case BoolConstant(b) => b.toString
    }

  def typ: T =
    this match {
      case StringConstant(_) => String
      case IntConstant(_) => Int
      case FloatConstant(_) => Float
      case BoolConstant(_) => Boolean
      case DecimalConstant(_) => Decimal
    }

  /**
   * Only numeric kinds can be zero; strings and booleans always report false.
   */
  def isZero: Boolean =
    this match {
      case DecimalConstant(v) =>
        v == BigDecimal(0)
      case IntConstant(v) =>
        v == 0
      case FloatConstant(v) =>
        v == 0
      case _ => false
    }
  
  // an integer id derived from the kind and value of the constant
  def id: BigInt =
    // For example IntConstant(2) gives 211 + 3 * 2 = 217 and BoolConstant(true) gives 151;
    // strings, floats and decimals go through hashCode.
    this match {
      case StringConstant(v) => 139 + 2 * BigInt(v.hashCode)
      case BoolConstant(v) => if (v) BigInt(151) else BigInt(167)
      case IntConstant(v) => 211 + 3 * BigInt(v)
      case FloatConstant(v) => 223 + 5 * BigInt(v.hashCode)
      case DecimalConstant(v) => 229 + 7 * BigInt(v.hashCode)
    }
}
