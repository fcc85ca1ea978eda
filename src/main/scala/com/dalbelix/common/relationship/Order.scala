package com.dalbelix.common.relationship

/** Keeps track of the ordering relationships between `Constraints`s. */
abstract class Order {
  def ≤(that: Order): Boolean = this <= that
  // Incomparable is below every order and Equals above every order.
  def <=(that: Order): Boolean =
    ((this eq that) ||
     ((this, that) match {
       case (Incomparable, _) | (_, Equals) => true
       case _ => false
     }))
  def ≥(that: Order): Boolean = this >= that
  def >=(that: Order): Boolean = that ≤ this
  def ⨅(that: Order): Order = this glb that
  /**
   * Greatest lower bound: Equals ⨅ Equals is Equals; pairing anything with Incomparable gives
   * Incomparable.
   */
  def glb(that: Order): Order =
    if ((this eq that) || (this ≤ that))
      this
    else if (that ≤ this)
      that
    else
      Incomparable
  /**
   * Not defined for every order, because Incomparable throws here.
   */
  def asInteger: Int
}
