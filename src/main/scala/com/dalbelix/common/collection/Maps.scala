package com.dalbelix.common.collection

object Maps {

  /** Unions two maps; values of keys present in both are combined with `merge`. */
  def unionWith[K, V](left: Map[K, V], right: Map[K, V])
                     (merge: (K, V, V) => V): Map[K, V] = {
    (left.keySet ++ right.keySet).map { key =>
      // Merge runs only for keys in both maps, with the left value first.
      if (left.contains(key) && right.contains(key)) {
        key -> merge(key, left(key), right(key))
      } else if (left.contains(key)) {
        key -> left(key)
      } else {
        key -> right(key)
      }
    }.toMap
  }

  def unionWith[K, V](maps: Seq[Map[K, V]])(merge: (K, V, V) => V): Map[K, V] =
    // Empty seq gives an empty map; a key in maps A, B, C gives merge(k, merge(k, a, b), c).
    maps.foldLeft(Map[K, V]()) {
      case (left, right) => unionWith(left, right)(merge)
    }
}
