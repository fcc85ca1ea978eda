/*
 * Gives jline tab completion for the REPL. A fixed list of REPL commands and keywords is joined
 * with the metric, dimension, operator and level names of the model in params.env. complete keeps
 * the words that start with the partial word before the cursor and returns the offset where that
 * word begins.
 */
package com.dalbelix.bloxweb.measure.repl

import jline.console.completer._
import java.util.{ List => JList }
import java.util.regex.Pattern
import scala.collection.JavaConversions._

class CubiQLCompleter(implicit params: Parameters) 
  extends Completer
{
  val commands = 
    List(":help", ":sig", ":json", ":predid", ":optimize", ":query")

  val keywords = 
    List(
      "string", "int", "float", "decimal", "boolean",
      "count", "total", "collect", "ambig", "min", "max", "mode", "average",
      "sort", "histogram", "fun", "let", "dice", "demote", "filter", "by",
      "and", "or", "all", "slide", "to", "from", "with", "down", "in",
      "if", "then", "else", "split", "as", "true", "false", "like")

  /**
   * These vals are computed once, when the object is built, so the word list reflects the model as
   * it was at that time.
   */
  val model = params.env.model

  val metrics = 
    model.metrics.keySet.map(_.text)

  val dims = 
    model.dims.keySet.map(_.text)

  val ops = 
    model.operators.keySet.map(_.text)

  val levels =
    model.dims.values.map(_.levels.keySet.map(_.text)).flatten

  val words = commands ++ keywords ++ metrics ++ ops ++ dims ++ levels

  def complete(buffer: String, cursor: Int, candidates: JList[CharSequence]): Int =
  {
    // buffer could be null
    if (buffer == null) {
      candidates.addAll(words)
      0
    } else {
      val restricted = buffer.substring(0, cursor)
      // The limit of -1 keeps a trailing empty string, so "count " gives "" as the partial word,
      // and every word then matches.
      val lastPartial = restricted.split("\\s+", -1).last

      candidates.addAll(words.filter(_.startsWith(lastPartial)))

      // A single match gets a trailing space, so accepting it moves the cursor past the word.
      if (candidates.size == 1) {
        val candidate = candidates.get(0)+" "
        candidates.clear
        candidates.add(candidate)
      }

      // Returns the start of the last occurrence of the partial word before the cursor. For "total
      // sal" with the cursor at 9 this is 6. An empty partial matches at the cursor itself.
      Pattern.quote(lastPartial).r.findAllMatchIn(restricted).toSeq.last.start
    }
  }
}
