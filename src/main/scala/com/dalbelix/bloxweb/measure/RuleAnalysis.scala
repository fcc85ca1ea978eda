/*
 * Command-line tool that creates a new workspace and installs measure rules into it. main fills
 * Parameters from the arguments with JCommander, creates the workspace with overwrite turned off,
 * and adds the measure-service project in one transaction. It then passes the workspace to
 * installFiles, which calls installFile on each named file in turn. installFile reads the file,
 * parses it as measure rules, and imports every rule in a single transaction. The workspace is
 * closed in every case, and the process exits with 0 on success or 1 on failure.
 */
package com.dalbelix.bloxweb.measure

import com.dalbelix.bloxweb._

import com.dalbelix.connect.Workspace.{Command => Cmd}
import com.dalbelix.connect.{ConnectBloxWorkspace, Workspace}

import com.beust.jcommander.{JCommander, Parameter, ParameterException}

import java.util
import java.io.File

import scala.collection.JavaConversions._

object RuleAnalysis {
  private final val SUCCCESS: Int = 0
  private final val FAILURE: Int = 1

  /**
   * Command line client for parsing measure rule files and installing them
   * into a newly created workspace.
   */

  class Parameters {
    @Parameter(description = "files", required = true)
    var fileNames: util.List[String] = new util.ArrayList[String]()

    @Parameter(names = Array("-h", "--help", "-help"), description = "Display the usage information and exit.")
    var usage: Boolean = false

    @Parameter(names = Array("-w", "--workspace"), description = "Workspace to create", required = true)
    var workspace: String = null
  }

  private def installFile(params: Parameters, file: String, workspace: ConnectBloxWorkspace): Int = {
    // Reads the whole file into a string and appends a newline after every line, so a last line
    // without one gains one; any exception while opening or reading prints a message and returns
    // FAILURE before parsing.
    var s = try {
      val reader = new java.io.FileReader(file)
      val bufferedReader = new java.io.BufferedReader(reader)
      try {
      val sb = new java.lang.StringBuilder()
      var line = bufferedReader.readLine()
      while (line != null) {
        sb.append(line)
        sb.append('\n')
        line = bufferedReader.readLine()
      }
      sb.toString
      } finally {
        bufferedReader.close()
      }
    } catch {
      case e: Exception =>
        System.err.println(s"Failure reading file '$file' : ${e.getLocalizedMessage}")
        return FAILURE
    }

    System.err.println(s"Parsing $file")
    parser.ParseUtil.parseMeasure(s) match {
      case parser.ParseUtil.Success(rules) =>
        // Each parsed rule becomes one protoImport command for "lb:web:measure_language", and all
        // of a file's rules go into one transaction.
        val commands = rules.map { rule => Cmd.protoImport("lb:web:measure_language", rule) }
        workspace.transaction(commands)
        SUCCCESS
      case parser.ParseUtil.Failure(errors) =>
        System.err.println(s"Parse errors:\n${errors.mkString("\n")}")
        FAILURE
    }
  }

  private def installFiles(params: Parameters, workspace: ConnectBloxWorkspace): Int = {
    var exitCode = SUCCCESS
    // Files are handled in command-line order, and the first failure stops the loop, so later
    // files are skipped while earlier files' transactions have already run.
    params.fileNames.foreach { file =>
      exitCode = installFile(params, file, workspace)
      if (exitCode != SUCCCESS) {
        return FAILURE
      }
    }
    exitCode
  }

  def main(args: Array[String]): Unit = {
    LogUtils.setUpRootLogger()

    val params = new Parameters()
    // JCommander is built by reflection with params as its only constructor argument; parse then
    // fills the annotated fields of params.
    val jc = classOf[JCommander].getConstructor(classOf[Object]).
      newInstance(params)
    jc.setProgramName("rule-analysis")

    var exitCode = SUCCCESS
    var optWorkspace = Option.empty[ConnectBloxWorkspace]
    try {
      jc.parse(args: _*)
      if (params.usage) {
        jc.usage()
      } else {
        val workspace = {
          val builder = ConnectBloxWorkspace.CreateBuilder.newInstance(params.workspace)
          builder.setOverwrite(false)
          builder.build()
        }
        optWorkspace = Some(workspace)

        val msDir = new File(System.getenv("BLOXWEB_MEASURE_SERVICE_HOME") +
          "/share/bloxweb-measure-service")
        val libPath = System.getenv("BLOXWEB_HOME")
        // The measure-service project directory comes from BLOXWEB_MEASURE_SERVICE_HOME and the
        // library path from BLOXWEB_HOME; this transaction runs before any rule file is installed.
        workspace.transaction(List(
          Workspace.Command.addProject(msDir, true, true, libPath)))

        exitCode = installFiles(params, workspace)
      }
    } catch {
      // With the help flag set, a missing required argument still raises ParameterException; usage
      // is shown and the exit code stays SUCCCESS.
      case e: ParameterException if params.usage => jc.usage()
      case e: ParameterException =>
        System.err.println(s"Failed to parse command line arguments: ${e.getLocalizedMessage}")
        jc.usage()
        exitCode = FAILURE
    } finally {
      // Closes the workspace even if installation threw; optWorkspace is still empty after help or
      // an argument error, so nothing is closed then.
      optWorkspace.map(_.close())
    }
    System.exit(exitCode)
  }
}
