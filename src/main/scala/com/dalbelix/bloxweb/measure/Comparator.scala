/*
 * Declares a closed set of comparison operators as case objects of the sealed type T; each
 * toString gives its symbol, so LessOrEquals prints as "<=".
 */
package com.dalbelix.bloxweb.measure

object Comparator {

  sealed abstract class T

  case object Equals extends T { override val toString = "=" }
  case object NotEquals extends T { override val toString = "!=" }
  case object LessThan extends T { override val toString = "<" }
  case object LessOrEquals extends T { override val toString = "<=" }
  case object GreaterThan extends T { override val toString = ">" }
  case object GreaterOrEquals extends T { override val toString = ">=" }
  case object Match extends T { override val toString = "~" }
}
