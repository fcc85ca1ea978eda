package com.dalbelix.common

import org.junit.Assert.assertEquals
import org.junit.Test

class TrieTest {

  /** The "Did you mean" suggestions: every name within 3 edits, however the names share prefixes. */
  @Test
  def filterFindsExactlyTheWordsWithinTheDistance(): Unit = {
    val trie = Trie.empty.insertAll(
      Seq("sales", "sale", "salesRegion", "sails", "cost", "s", "sa", "totalSales", "ales"))
    assertEquals(Set("sales", "sale", "sails", "ales", "sa"),
      trie.filter(LevenshteinDFA.create("sales", 3)).toSet)
    assertEquals(Set("sale"), Trie.empty.insertAll(Seq("sale", "sales")).filter(
      LevenshteinDFA.create("sale", 0)).toSet)
  }
}
