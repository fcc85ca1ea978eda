package com.dalbelix.common

/**
 * A triple, the three-element counterpart of Tuple2.
 */
final class Tuple3[A, B, C](first: A, second: B, third: C) {
  def get1(): A = first
  def get2(): B = second
  def get3(): C = third
}
