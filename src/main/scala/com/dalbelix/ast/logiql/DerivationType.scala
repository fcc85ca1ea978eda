package com.dalbelix.ast.logiql

/**
 * How a predicate gets its facts: stored facts (EDB), stored derived facts (IDB), derived on use
 * and never stored (Inlined), or not known to the environment (Unknown).
 */
object DerivationType {
  sealed trait T
  case object EDB extends T
  case object IDB extends T
  case object Inlined extends T
  case object Unknown extends T
}
