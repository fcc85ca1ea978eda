/*
 * Builds one single-level dimension for each primitive type (Int, String, Float, Boolean,
 * Decimal), whose level exposes the id and label attributes through the same conversion predicate.
 * These are merged with caller-supplied dimensions.
 */
package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.bloxweb.measure._
import Names._
import com.dalbelix.ast.Name

object DimensionBuiltins
{
  import Types._
  import Dimension._

  private val primitiveDefs : List[Map[String, Any]] = List(
    Map("name"       -> "Int",
        "conversion" -> "int:eq_2",
        "typ"        -> Int),
    Map("name"       -> "String",
        "conversion" -> "string:eq_2",
        "typ"        -> String),
    Map("name"       -> "Float",
        "conversion" -> "float:eq_2",
        "typ"        -> Float),
    Map("name"       -> "Boolean",
        "conversion" -> "boolean:eq_2",
        "typ"        -> Boolean),
    Map("name"       -> "Decimal",
        "conversion" -> "decimal:eq_2",
        "typ"        -> Decimal))

  private val primitiveDimensions : List[(Name, Dimension)] = 
    primitiveDefs.map(defs => {
      val tyStr  = defs("name").asInstanceOf[String]
      val tyName = Name.of(tyStr)
      val pred   = Predicate(Name.of(defs("conversion").asInstanceOf[String]))
      val attr   = Dimension.Level.Attribute(pred, defs("typ").asInstanceOf[Types.T])

      // Level, hierarchy and dimension refer to one another, so they are lazy, and the level and
      // hierarchy reach the dimension through a thunk called only later.
      lazy val level: Level = 
        new Level(tyName, 
                  defs("typ").asInstanceOf[Types.T], 
                  Map(id    -> attr, 
                      Names.label -> attr))(
                  Some(tyStr),
                  () => dim)

      lazy val hierarchy = 
        Hierarchy(tyName, Set(level), Vector())(() => dim)  

      lazy val dim: Dimension =
        Dimension(tyName,
                  Map(tyName -> level),
                  None,
                  Set(),
                  Map(tyName -> hierarchy),
                  None,
                  None,
                  false)

      // Forcing dim here also builds its level and hierarchy.
      tyName -> dim
    })

  private val builtinDimensions = 
    primitiveDimensions.toMap

  def extendWith(newDims: Map[Name, Dimension]) : Either[Set[String], Map[Name, Dimension]] = {
    // A new dimension whose name matches a builtin replaces it, because ++ keeps the right-hand
    // entry. This method never returns Left.
    Right(builtinDimensions ++ newDims)
  }
}
