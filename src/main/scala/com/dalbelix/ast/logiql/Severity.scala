package com.dalbelix.ast.logiql

/**
 * The severity a block gives to a compiler check. NONE turns the check off: the block text sets
 * both its error and its warning flag to false.
 */
object Severity {
  sealed trait T
  case object NONE extends T
}
