/*
 * Links a source Point to a target LabeledLevel through a Predicate map.
 */
package com.dalbelix.bloxweb.measure.semantic

case class Slide(map: Predicate,
                 source: Point,
                 target: LabeledLevel)
