package com.dalbelix.common

import scala.collection.immutable.SortedMap

/**
 * An immutable set of strings stored as a prefix tree, so that a LevenshteinDFA can drop a whole
 * subtree as soon as its prefix can no longer lead to a match.
 */
final class Trie private (private val isWord: Boolean, private val children: SortedMap[Char, Trie]) {

  def insert(word: String): Trie = insertFrom(word, 0)

  private def insertFrom(word: String, i: Int): Trie =
    if (i == word.length) new Trie(true, children)
    else {
      val c = word.charAt(i)
      val child = children.getOrElse(c, Trie.empty)
      new Trie(isWord, children.updated(c, child.insertFrom(word, i + 1)))
    }

  def insertAll(words: Iterable[String]): Trie = words.foldLeft(this)(_ insert _)

  /**
   * The strings of this trie that the automaton accepts, in sorted order.
   */
  def filter(dfa: LevenshteinDFA): Traversable[String] = {
    val result = Vector.newBuilder[String]
    def walk(node: Trie, prefix: StringBuilder, state: LevenshteinDFA.State): Unit = {
      if (node.isWord && dfa.isAccepting(state)) result += prefix.toString
      for ((c, child) <- node.children) {
        val next = dfa.step(state, c)
        if (dfa.canMatch(next)) {
          prefix.append(c)
          walk(child, prefix, next)
          prefix.setLength(prefix.length - 1)
        }
      }
    }
    walk(this, new StringBuilder, dfa.start)
    result.result()
  }
}

object Trie {
  val empty: Trie = new Trie(false, SortedMap.empty[Char, Trie])
}
