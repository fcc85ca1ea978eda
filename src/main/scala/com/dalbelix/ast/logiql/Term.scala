package com.dalbelix.ast.logiql

import com.dalbelix.ast.Name

/**
 * Arguments of atoms: variables and constants. toString gives the logic source text.
 */
object Term {
  sealed trait T

  case class Var(name: Name) extends T {
    override def toString = name.text
  }

  /**
   * A literal value; typ is the primitive type it belongs to.
   */
  sealed trait Constant extends T {
    def typ: Type.T
  }

  case class BoolConstant(b: Boolean) extends Constant {
    def typ = Type.Boolean
    override def toString = b.toString
  }

  case class IntConstant(i: Long) extends Constant {
    def typ = Type.Int
    override def toString = i.toString
  }

  /** Printed with the suffix "f", e.g. 2.5f. */
  case class FloatConstant(f: Double) extends Constant {
    def typ = Type.Float
    override def toString = f.toString + "f"
  }

  /** Printed in plain notation with at least one fractional digit and the suffix "d", e.g. 5.0d. */
  case class DecimalConstant(d: BigDecimal) extends Constant {
    def typ = Type.Decimal
    override def toString = {
      val plain = d.bigDecimal.toPlainString
      (if (plain.contains('.')) plain else plain + ".0") + "d"
    }
  }

  /** Printed double-quoted; backslashes and double quotes are escaped. */
  case class StringConstant(s: String) extends Constant {
    def typ = Type.String
    override def toString = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
  }
}
