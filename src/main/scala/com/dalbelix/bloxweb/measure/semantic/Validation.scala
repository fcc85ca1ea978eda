/*
 * Declares the Validation singleton object in the semantic measure package.
 */
package com.dalbelix.bloxweb.measure.semantic

object Validation
