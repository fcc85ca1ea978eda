package com.dalbelix.ast

import java.util.concurrent.atomic.AtomicLong

/**
 * A (possibly qualified) name of a predicate, type or variable, such as "measure:sales". Names
 * compare by their text.
 */
case class Name(text: String) {
  override def toString: String = text
}

object Name {
  private val counter = new AtomicLong(0)

  def of(text: String): Name = Name(text)

  /**
   * A name that no other call returns, starting with the hint (default "t") so that callers can
   * find it by prefix: hint + "_" + a counter, e.g. "conv_3".
   */
  def fresh(hint: Option[String] = None): Name =
    Name(hint.getOrElse("t") + "_" + counter.incrementAndGet())
}
