package com.dalbelix.bloxweb.measure.repl

/**
 * Input source for the command loop, which stops as soon as readLine returns null.
 */
abstract class LineReader {

  def readLine(): String

  def readMultiLine(): String

}
