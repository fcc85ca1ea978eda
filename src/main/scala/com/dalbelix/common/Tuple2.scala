package com.dalbelix.common

/**
 * A pair for Java code and for the Java-facing parts of the Scala code; get1 and get2 read it.
 */
final class Tuple2[A, B](first: A, second: B) {
  def get1(): A = first
  def get2(): B = second
}
