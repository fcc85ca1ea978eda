/*
 * Incomparable is the bottom Order and glb's result for unrelated orders; asInteger throws.
 */
package com.dalbelix.common.relationship

case object Incomparable extends Order { override def asInteger = throw new RuntimeException("Incomparable") }
