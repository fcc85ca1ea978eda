/*
 * Boolean literal with no operators, so op always yields None; it casts only to String, as its
 * text, or to Boolean as itself.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.ast.Name
import com.dalbelix.bloxweb.measure.semantic.Types
import Types._

case class BoolConstant(b: Boolean) extends Constant {
  val opPartial = PartialFunction.empty[Name, Constant]

  val castPartial: PartialFunction[T, Constant] = {
    case String => StringConstant(b.toString)
    case Boolean => this
  }
}
