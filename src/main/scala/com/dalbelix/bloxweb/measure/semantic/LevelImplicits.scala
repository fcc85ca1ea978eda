package com.dalbelix.bloxweb.measure.semantic

/**
 * Implicit conversions for levels that cubiql/Core.scala imports. Core.scala compiles without any
 * of them in scope, so none is defined.
 */
object LevelImplicits {
}
