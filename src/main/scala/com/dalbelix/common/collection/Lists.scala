package com.dalbelix.common.collection

object Lists {
  /** Groups the elements in `list` that occur after each other:
      List(1, 2, 3) -> List((1, 2), (2, 3)) */
  def pairElements[T](list: List[T]): List[(T, T)] = list match {
    // Base case: recursing down to a single element would hit the throw below, so the last two
    // elements end the recursion here.
    case first :: second :: Nil =>
      List((first, second))

    case first :: second :: rest =>
      (first, second) :: pairElements(second :: rest)

    // Empty and one-element lists throw; two elements is the minimum.
    case _ =>
      throw new IllegalArgumentException(
        "Input list is not longer than two elements: " + list)
  }

  /** Creates a List of Tuple2 elements that contain two consecutive elements
      from the original list:
      List(1, 2, 3, 4) -> List((1, 2), (3, 4)) */
  def pair[T](list: List[T]): List[(T, T)] = list match {
    // Empty input returns Nil, so any even length, zero included, succeeds.
    case Nil => Nil
    case first :: second :: rest => (first, second) :: pair(rest)
    // Odd length only shows up at the last element, after earlier pairs were built.
    case _ :: Nil => throw new IllegalArgumentException("Input list has an odd " +
                                                        "number of elements: " +
                                                        list)
  }
}
