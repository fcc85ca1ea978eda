package com.dalbelix.ast.logiql

import com.dalbelix.ast.Name

/**
 * A predicate signature: key types and value types (a functional predicate has one value, written
 * "p[k1, k2] = v"; a relation has none, written "p(k1, k2)"), how its facts are derived, and its
 * properties. A pulse predicate's facts last one transaction; a refmode maps an entity to its
 * reference value; a constructor maps key values to an entity.
 */
case class Predicate(name: Name,
                     keys: Seq[Type.T],
                     values: Seq[Type.T],
                     derv: DerivationType.T,
                     pulse: Boolean = false,
                     defaultValue: Option[Term.Constant] = None,
                     isVolatile: Boolean = false,
                     refmode: Boolean = false,
                     constructor: Boolean = false) {

  def keyArity: Int = keys.length

  def valueArity: Int = values.length

  def arity: Int = keyArity + valueArity

  /** The type of the last argument: the value if there is one, otherwise the last key. */
  def lastArg: Type.T = (keys ++ values).last

  /** This predicate with the given properties changed; the others keep their values. */
  def copyDefault(isVolatile: Boolean = isVolatile): Predicate = copy(isVolatile = isVolatile)
}
