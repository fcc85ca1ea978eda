/*
 * Builds each commonly used Name once through Name.of, so other code can share the values by
 * identifier.
 */
package com.dalbelix.bloxweb.measure

import com.dalbelix.ast.Name

/*
 * Frequently used names are centralized here.
 */
object Names {
  /**
   * The name text is a single underscore.
   */
  val anon = Name.of("_")
  val id = Name.of("id")
  val label = Name.of("label")
  val row = Name.of("row")
  val value_internal = Name.of("value_internal")
  val res = Name.of("res")
  val mid = Name.of("mid")
  val upd_0 = Name.of("upd_0")
  val BOGUS = Name.of("BOGUS")
  val SOURCE = Name.of("SOURCE")
  val agg = Name.of("agg")
  val seq = Name.of("seq")
  val order = Name.of("order")
  val inter = Name.of("inter")
  val transform = Name.of("transform")
  val metric = Name.of("metric")
  val region = Name.of("region")
  val defaultValue = Name.of("defaultValue")
  val functional = Name.of("functional")
  val inlined = Name.of("inlined")
  val Bin = Name.of("Bin")
  val Index = Name.of("Index")
  /**
   * Backticks are needed because val and default are Scala keywords.
   */
  val `val` = Name.of("val")
  val name = Name.of("name")
  /**
   * The identifier is capitalized but the name text is lowercase "string"; term and type
   * namespaces differ, so the type String is not hidden.
   */
  val String = Name.of("string")
  val `default` = Name.of("default")
}
