/*
 * Interactive console input through JLine. Construction prints a colored banner, installs a CubiQL
 * completer and sets the top prompt. readMultiLine switches to an indented prompt until end of
 * input, then restores the top prompt.
 */
package com.dalbelix.bloxweb.measure.repl

import jline.console.ConsoleReader

class JLineLineReader(params: Parameters) extends LineReader {

  import Console.{GREEN, YELLOW, RESET, BOLD}

  private val welcome =
    s"""${GREEN(params)}
        |Welcome to the
        |   ___     _    _  ___  _      ___ ___ ___ _
        |  / __|  _| |__(_)/ _ \\| |    | _ \\ __| _ \\ |
        | | (_| || | '_ \\ | (_) | |__  |   / _||  _/ |__
        |  \\___\\_,_|_.__/_|\\__\\_\\____| |_|_\\___|_| |____|
        |
        |Enter ':help' for a list of commands.
      """.stripMargin + RESET(params)

  private val topPrompt = s"${BOLD(params)}> ${RESET(params)}"

  private val multiPrompt = s"${BOLD(params)}  ${RESET(params)}"

  private val reader = new ConsoleReader()

  // Turns off event expansion, so characters such as '!' reach the command text unchanged.
  reader.setExpandEvents(false)
  reader.println(welcome)
  reader.addCompleter(new CubiQLCompleter()(params))
  reader.setPrompt(topPrompt)

  def readLine(): String = reader.readLine()

  def readMultiLine(): String = {
    reader.println(s"${YELLOW(params)}// Entering multi-line " +
      s"mode (ctrl-D to finish)${RESET(params)}")
    reader.setPrompt(multiPrompt)
    var line = ""
    val sb = StringBuilder.newBuilder
    // Every line, empty ones too, is kept; only a null from readLine (ctrl-D) ends the loop, so
    // there is no end-marker line here.
    while({line = reader.readLine(); line != null}) {
      sb ++= line ++= "\n"
    }
    reader.resetPromptLine("", "", 0)
    reader.println(s"${YELLOW(params)}// Exiting multi-line mode, now " +
      s"evaluating.${RESET(params)}")
    reader.flush()
    reader.setPrompt(topPrompt)
    sb.toString
  }

}
