package com.dalbelix.common

/**
 * With no arguments, exists returns false and all returns true.
 */
object Booleans {

  /**
   * Make "or" accessible as a function
   */
  def exists(bs: Boolean*): Boolean = bs.exists(identity)

  /**
   * Make "and" accessible as a function
   */
  def all(bs: Boolean*): Boolean = bs.forall(identity)
}
