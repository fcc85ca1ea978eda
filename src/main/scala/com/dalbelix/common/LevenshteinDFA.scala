package com.dalbelix.common

import scala.collection.mutable

/**
 * The automaton that accepts the strings within maxDist edits (insertions, deletions and
 * substitutions) of a word. A state is the row of edit distances between each prefix of the word
 * and the input read so far, with distances above maxDist cut to maxDist + 1; there are finitely
 * many such rows, and they and their transitions are built as the input asks for them.
 */
final class LevenshteinDFA private (word: String, maxDist: Int) {
  import LevenshteinDFA.State

  private val cap = maxDist + 1
  private val rows = mutable.ArrayBuffer[Vector[Int]]()
  private val ids = mutable.HashMap[Vector[Int], State]()
  private val transitions = mutable.HashMap[(State, Char), State]()

  val start: State = id(Vector.tabulate(word.length + 1)(i => math.min(i, cap)))

  private def id(row: Vector[Int]): State =
    ids.getOrElseUpdate(row, { rows += row; rows.length - 1 })

  def step(state: State, c: Char): State =
    transitions.getOrElseUpdate((state, c), {
      val row = rows(state)
      val next = new Array[Int](row.length)
      next(0) = math.min(row(0) + 1, cap)
      for (i <- 1 until row.length) {
        val subst = row(i - 1) + (if (word.charAt(i - 1) == c) 0 else 1)
        next(i) = math.min(math.min(subst, row(i) + 1), math.min(next(i - 1) + 1, cap))
      }
      id(next.toVector)
    })

  /** The input read so far is within maxDist of the word. */
  def isAccepting(state: State): Boolean = rows(state).last <= maxDist

  /** Some continuation of the input read so far can still be accepted. */
  def canMatch(state: State): Boolean = rows(state).min <= maxDist
}

object LevenshteinDFA {
  type State = Int

  def create(word: String, maxDist: Int): LevenshteinDFA = new LevenshteinDFA(word, maxDist)
}
