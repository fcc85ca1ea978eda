package com.dalbelix.ast.logiql

import com.dalbelix.ast.Name

/**
 * A type of the logic language: one of the primitive types or an entity type. toString gives the
 * type's name as the logic source writes it, e.g. "int" or "sku", so "int:eq_2" names a typed
 * built-in and "int(x)" declares a variable's type.
 */
object Type {
  sealed trait T

  case object Boolean extends T { override def toString = "boolean" }
  case object Int extends T { override def toString = "int" }
  case object Float extends T { override def toString = "float" }
  case object Decimal extends T { override def toString = "decimal" }
  case object String extends T { override def toString = "string" }

  /**
   * An entity type, with the name of its refmode predicate when it has one.
   */
  case class Entity(name: Name, refmode: Option[Name] = scala.None) extends T {
    override def toString = name.text

    /**
     * The unary predicate of the type's members: "sku(x)" holds when x is a sku.
     */
    def predicate: Predicate = Predicate(name, Seq(this), Seq(), DerivationType.Unknown)
  }

  private val primitives: Map[java.lang.String, T] =
    Seq(Boolean, Int, Float, Decimal, String).map(t => t.toString -> t).toMap

  /**
   * The type named as the database names it: a primitive type by its name, any other name an
   * entity type.
   */
  private[logiql] def fromName(name: java.lang.String, refmodes: Map[Name, Name]): T =
    primitives.getOrElse(name, Entity(Name.of(name), refmodes.get(Name.of(name))))
}
