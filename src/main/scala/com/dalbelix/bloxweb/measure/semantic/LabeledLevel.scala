package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.ast.Name

/**
 * Pairs a label with an annotated level.
 */
case class LabeledLevel(val label: Name, val alevel: AnnotatedLevel) {

  /**
   * Identity value derived from the label text and the level's id.
   */
  lazy val id: BigInt =
    // BigInt avoids Int overflow in 391 * hash + level id; e.g. hash 2, id 5 gives 787.
    23 * (17 * BigInt(label.text.hashCode)) + alevel.id
}
