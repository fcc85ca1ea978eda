package com.dalbelix.ast.logiql

/**
 * The stage at which an atom reads its predicate. toString gives the suffix name, printed after
 * the predicate name as "@prev", "@initial" or "@final"; None prints nothing.
 */
object Stage {
  sealed trait T
  case object None extends T { override def toString = "" }
  case object Initial extends T { override def toString = "initial" }
  case object Final extends T { override def toString = "final" }
  case object Prev extends T { override def toString = "prev" }

  private[logiql] def suffix(stage: T): String = if (stage == None) "" else "@" + stage
}
