/*
 * Builds a Tuple2 from two values, with its type arguments inferred from them.
 */
package com.dalbelix.common

object Tuples {
  def create[A, B](first: A, second: B): Tuple2[A, B] = new Tuple2[A, B](first, second)
}
