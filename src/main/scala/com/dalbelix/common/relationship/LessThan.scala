/*
 * Singleton Order case for less-than, exposed as the integer -1 through asInteger.
 */
package com.dalbelix.common.relationship

case object LessThan extends Order {
  override val asInteger = -1
}
