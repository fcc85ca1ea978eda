/*
 * Feeds a text file's lines to the command loop; the reader opens at construction and stays open
 * until close is called.
 */
package com.dalbelix.bloxweb.measure.repl

import java.io.{File, FileReader, BufferedReader}

class FileLineReader(file: File) extends LineReader {

  private val reader = new BufferedReader(new FileReader(file))

  private def isEndOfMulti(line: String): Boolean =
    (line.length == 1) && (line.codePointAt(0) == 4)

  def readLine(): String = reader.readLine()

  def close(): Unit = reader.close()

  def readMultiLine(): String = {
    var line = ""
    val sb = StringBuilder.newBuilder
    while({line = reader.readLine(); line != null}) {
      if (!isEndOfMulti(line)) {
        sb ++= line ++= "\n"
      } else {
        // Lines "a", "b", then the marker line yield "a\nb\n"; the marker itself is consumed and
        // dropped, and end of file returns whatever was gathered.
        return sb.toString
      }
    }
    sb.toString
  }

}
