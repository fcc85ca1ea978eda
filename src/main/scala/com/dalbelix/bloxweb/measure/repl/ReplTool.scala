/*
 * Parses the options, resolves a workspace and then an environment from the service, and runs one
 * of three modes. With no file arguments it starts an interactive console. With --commands, each
 * file is run as a command script; otherwise each file's whole text is one query. A failed lookup
 * prints a message and exits with status 1, and the connector is closed in every case.
 */
package com.dalbelix.bloxweb.measure.repl

import java.io.File

import scala.collection.JavaConversions._
import scala.io.Source
import com.beust.jcommander.{ParameterException, JCommander}
import com.dalbelix.bloxweb.measure.QueryUtil

object ReplTool {

  private val SUCCCESS: Int = 0
  private val FAILURE: Int = 1

  def main(args: Array[String]) {
    val params = new Parameters
    // Built reflectively to pick the single-argument constructor
    val constructor = classOf[JCommander].getConstructor(classOf[Object])
    val jc: JCommander = constructor.newInstance(params)
    jc.setProgramName("repl-tool")
    var exitCode: Int = SUCCCESS
    try {
      jc.parse(args: _*)
      if (params.usage) {
        jc.usage()
      } else {
        QueryUtil.getWorkspace(params.connector, params.uri) match {
          case Left(workspace) =>

            QueryUtil.getEnvironment(workspace) match {
              case Left(env) =>
                params.env = env
                if (params.fileNames.isEmpty) {
                  this.repl(params)
                } else if (params.commands) {
                  this.scripts(params)
                } else {
                  this.queries(params)
                }
                exitCode = SUCCCESS
              case Right(msg) =>
                Console.error(msg)(params)
                exitCode = FAILURE
            }

          case Right(msg) =>
            Console.error(msg)(params)
            exitCode = FAILURE
        }
      }
    } catch {
      // When help was requested, a parse error only shows usage and keeps exit code 0.
      case e: ParameterException if params.usage => jc.usage()
      case e: ParameterException =>
        System.err.println("Failed to parse command line arguments: "
          + e.getLocalizedMessage)
        jc.usage()
        exitCode = FAILURE
    } finally {
      System.out.print("\u001b[0m")
      params.connector.close()
    }
    // Exit is forced here, after the finally block has already closed the connector.
    System.exit(exitCode)
  }

  private def commandLoop(reader: LineReader, params: Parameters) {
    var line = ""
    while ({line = reader.readLine(); line != null}) {
      // prepareCommand also receives the reader, which it can use to read further input.
      val command = Command.prepareCommand(line, reader)(params)
      command.run()(params)
    }
  }

  private def filesLoop(action: (File) => Unit, params: Parameters) {
    for (file <- params.fileNames) {
      val f = new File(file)
      // A missing or unreadable file is reported and skipped; the remaining files still run.
      if (f.exists) {
        if (f.canRead) {
          action(f)
        } else {
          Console.error(s"Cannot read file '$f'")(params)
        }
      } else {
        Console.error(s"File '$f' does not exist")(params)
      }
    }
  }

  private def scripts(params: Parameters) {
    this.filesLoop(f => {
      val reader = new FileLineReader(f)
      try commandLoop(reader, params) finally reader.close()
    }, params)
  }

  private def repl(params: Parameters) {
    commandLoop(new JLineLineReader(params), params)
  }

  private def queries(params: Parameters) {
    this.filesLoop(f => {
      val source = Source.fromFile(f)
      // The source is closed even if reading fails; lines are rejoined with '\n', dropping any
      // final newline.
      val queryStr = try source.getLines().mkString("\n") finally source.close()
      new QueryUpdateCommand(queryStr).run()(params)
    }, params)
  }

}
