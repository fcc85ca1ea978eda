package com.dalbelix.ast.logiql

/**
 * How long a block stays in the workspace: until removed (Database) or for one transaction.
 */
object Lifetime {
  sealed trait T
  case object Database extends T
  case object Transaction extends T
}
