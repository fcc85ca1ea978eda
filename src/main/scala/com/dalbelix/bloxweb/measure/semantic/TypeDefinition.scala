/*
 * Pairs a backing type from Types with a conversion predicate name.
 */
package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.ast.Name

case class TypeDefinition(
  backingType: Types.T,
  conversionPred: Name
)
