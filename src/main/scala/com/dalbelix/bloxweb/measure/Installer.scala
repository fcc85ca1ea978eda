/*
 * Command-line tool that reads measure files and sends them to a measure service in one install
 * request. main parses the arguments into Parameters with JCommander. installMeasures then either
 * joins whole files into one rules text (readFiles) or splits them on ';' into separate measure
 * strings (splitFiles), builds a protobuf Request and posts it over a TCP ServiceConnector. File
 * errors, exceptions while posting and ERROR-severity problems in the response each give exit
 * status 1, which main hands to System.exit.
 */
package com.dalbelix.bloxweb.measure

import com.beust.jcommander.{JCommander, Parameter, ParameterException}
import com.dalbelix.bloxweb.client.ServiceConnector
import com.dalbelix.bloxweb.client.Transports
import com.dalbelix.bloxweb.LogUtils
import com.dalbelix.bloxweb.ProtoBufExchange
import java.io.{File, IOException}
import java.util.ArrayList
import com.google.common.base.Charsets.UTF_8
import com.google.common.base.Splitter
import com.google.common.io.Files
import scala.collection.JavaConversions._

import MeasureProtocol.Problem.Severity.ERROR

object Installer
{
  import MeasureProtocol.{InstallRequest, Request, Response}

  /**
   * Every helper returns one of these statuses, and main passes the final one to System.exit.
   */
  private val SUCCCESS = 0
  private val FAILURE = 1

  class Parameters {
    /**
     * Unnamed arguments are the input file paths; because they are required, parsing fails when
     * none are given.
     */
    @Parameter(description = "files", required = true)
    var fileNames: java.util.List[String] = new ArrayList[String]()

    @Parameter(names = Array("-h", "--help", "-help"),
               description = "Display the usage information and exit.")
    var usage = false

    @Parameter(names = Array("-r", "--rules"),
               description = "Input is measure language rules.")
    var rules = false

    @Parameter(names = Array("-u", "--uri"),
               description = "URI for the measure service")
    var uri = "http://localhost:8080/global-measure"
  }

  def main(args: Array[String]): Unit =
  {
    LogUtils.setUpRootLogger()
    val params = new Parameters()
    // JCommander is built reflectively through its constructor taking one Object, which binds the
    // annotated fields of params.
    val constructor = classOf[JCommander].getConstructor(classOf[Object])
    val jc = constructor.newInstance(params)
    jc.setProgramName("measure-installer")
    var exitCode = SUCCCESS
    try {
      jc.parse(args: _*)
      if (params.usage) {
        jc.usage()
      } else {
        exitCode = installMeasures(params)
      }
    } catch {
      // When -h was set, a parse error such as the missing required files still only prints usage,
      // and the exit status stays 0.
      case e: ParameterException if params.usage => jc.usage()
      case e: ParameterException => {
        System.err.println(
          "Failed to parse command line arguments: " + e.getLocalizedMessage)
        jc.usage()
        exitCode = FAILURE
      }
    }
    System.exit(exitCode)
  }

  private def readFiles(fileNames: Seq[String]) : (Int, String) =
  {
    val builder = new StringBuilder
    var exitCode = SUCCCESS
    // Every listed file is visited even after a failure, so all problems get reported; the
    // readable files are joined, each followed by a newline, and returned with the combined
    // status.
    for (fileName <- fileNames)
    {
      val file = new File(fileName).getAbsoluteFile()
      if (!file.exists()) {
        System.err.println("File " + file + " does not exist!")
        exitCode = FAILURE
      } else if (file.isDirectory()) {
        System.err.println("File " + file + " is a directory!")
        exitCode = FAILURE
      } else {
        try {
          builder.append(Files.toString(file, UTF_8))
          builder.append('\n')
        } catch {
          case e : IOException => {
            System.err.println(
              "IO error while reading file" + file + ": " +
              e.getLocalizedMessage)
            exitCode = FAILURE
          }
        }
      }
    }
    (exitCode, builder.toString)
  }

  // Splits each file on ';' into separate measure expressions, each keeping its terminating ';'.
  private def splitFiles(fileNames: Seq[String]) : (Int, Seq[String]) =
  {
    val splitter = Splitter.on(';').trimResults().omitEmptyStrings()
    var exitCode = SUCCCESS
    val measures = fileNames.map(fileName => {
      val file = new File(fileName).getAbsoluteFile()
      if (!file.exists()) {
        System.err.println("File " + file + " does not exist!")
        exitCode = FAILURE
        Seq()
      } else if (file.isDirectory()) {
        System.err.println("File " + file + " is a directory!")
        exitCode = FAILURE
        Seq()
      } else {
        try {
          val text = Files.toString(file, UTF_8)
          // Trimmed, non-empty pieces get their ';' back, so "a; b" gives "a;" and "b;", while the
          // empty piece between ";;" is dropped.
          splitter.split(text).map(_ + ";")
        } catch {
          case e : IOException => {
            System.err.println(
              "IO error while reading file " + file + ": " +
              e.getLocalizedMessage)
            exitCode = FAILURE
            Seq()
          }
        }
      }
    })
    (exitCode, measures.flatten)
  }

  private def installMeasures(params : Parameters) : Int =
  {
    val connector: ServiceConnector =
      ServiceConnector.create.setTransport(Transports.tcp)
    var exitCode = SUCCCESS
    val installBuilder = InstallRequest.newBuilder()
    if (params.rules) {
      // When the read succeeds but yields no text, the method returns success without contacting
      // the service.
      val (exitCode, rules) = readFiles(params.fileNames)
      if (exitCode == FAILURE || rules.isEmpty) {
        return exitCode
      }
      // XXX: Right now rules and measures is exclusive or.
      installBuilder.setRules(rules)
    } else {
      val (exitCode, measures) = splitFiles(params.fileNames)
      if (exitCode == FAILURE || measures.isEmpty) {
        return exitCode
      }
      installBuilder.addAllMeasureStr(measures)
    }
    try {
      val request = Request.newBuilder().setInstallRequest(installBuilder)
                           .build()
      val exchange = new ProtoBufExchange(request, Response.newBuilder())
      // result() waits for the reply; the cast relies on the exchange having been given a Response
      // builder.
      val response: Response = connector
        .setURI(params.uri)
        .createProtobufClient
        .postMessage(exchange)
        .result()
        .getResponseMessage.asInstanceOf[Response]
      // Only ERROR-severity problems fail the install; problems of any other severity are ignored.
      if (response.getProblemList.exists(_.getSeverity == ERROR)) {
        System.err.println("Failure installing measures: " + response)
        exitCode = FAILURE
      }
    } catch {
      case e : Exception => {
        System.err.println("Failure installing measures: " + e)
        exitCode = FAILURE
      }
    } finally {
      // The connector is closed whether the post succeeded, failed or threw.
      connector.close()
    }
    return exitCode
  }
}
