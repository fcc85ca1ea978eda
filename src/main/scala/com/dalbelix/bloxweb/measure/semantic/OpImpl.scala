/*
 * Pairs the predicate that implements one overload with its range.
 */
package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.ast.Name

import Types._

case class OpImpl(predicate: Name, range: T)
