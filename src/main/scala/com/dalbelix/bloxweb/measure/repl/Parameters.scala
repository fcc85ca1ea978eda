/*
 * Holds the command-line options bound by JCommander, plus shared session state: the TCP service
 * connector and the Environment, which ReplTool fills in after parsing.
 */
package com.dalbelix.bloxweb.measure.repl

import java.util

import com.beust.jcommander.Parameter
import com.dalbelix.bloxweb.client.{ServiceConnector, Transports}
import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.LogUtils

class Parameters {
  // Runs on every construction, before any option is parsed.
  LogUtils.setUpRootLogger()

  @Parameter(names = Array("-h", "--help", "-help"),
    description = "Display the usage information and exit.")
  var usage: Boolean = false

  @Parameter(names = Array("--nocolor"),
    description = "Disable colored output.")
  var nocolor: Boolean = false

  @Parameter(names = Array("-u", "--uri"),
    description = "URI of the measure service",
    required = true)
  /**
   * Stays null until parsing; JCommander rejects the command line if it is absent.
   */
  var uri: String = null

  @Parameter(names = Array("--commands"),
    description = "Treat each input file as containing interactive commands" +
      " (rather than a CubiQL expression)",
    required = false)
  var commands: Boolean = false

  @Parameter(description = "files", required = false)
  var fileNames: util.List[String] = new util.ArrayList[String]()

  val connector =
    ServiceConnector.create().setTransport(Transports.tcp())

  /**
   * Null until main sets it after a successful lookup, so commands must not run before then.
   */
  var env: Environment = null

}
