package com.dalbelix.ast.logiql

/**
 * The delta modifier of an atom: none, assert "+", retract "-" or upsert "^". toString gives the
 * symbol printed before the predicate name.
 */
object Delta {
  sealed trait T
  case object None extends T { override def toString = "" }
  case object Assert extends T { override def toString = "+" }
  case object Retract extends T { override def toString = "-" }
  case object Upsert extends T { override def toString = "^" }
}
