/*
 * Equals is the top Order: every Order is ≤ it, and its integer is 0.
 */
package com.dalbelix.common.relationship

case object Equals extends Order { override val asInteger = 0 }
