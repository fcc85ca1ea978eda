/*
 * Singleton Order case for greater-than, exposed as the integer 1 through asInteger.
 */
package com.dalbelix.common.relationship

case object GreaterThan extends Order {
  override val asInteger = 1
}
