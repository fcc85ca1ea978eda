package com.dalbelix.common.collection

object Seqs {

  /**
    * This method takes a sequence of sets, and finds the cross-product
    * of each possible elements in each set.
    *
    * For example if I passed in Seq(Set(1,2),Set(3),Set(4,5))
    * The output would be:
    * Set(
    *   Seq(1,3,4),
    *   Seq(2,3,4),
    *   Seq(1,3,5),
    *   Seq(2,3,5))
    *
    * @param seq input sequence
    */
  def crossProduct[T](seq: Seq[Set[T]]): Set[Seq[T]] = {
    // Empty seq throws from last/init; any empty set gives an empty result; otherwise size is the
    // product of set sizes.
    seq.init.foldRight(
      seq.last.map(elem => Seq(elem)))(
      (elems: Set[T], coll: Set[Seq[T]]) =>
        elems.map(elem =>
          coll.map(elem +: _)).flatten)
  }

}
