/*
 * Parses command-line arguments with JCommander into Parameters, then turns each positional
 * command into a protobuf admin Request and posts it over TCP to the given URI through one shared
 * connector, printing every response to standard error. main maps the outcome to the process exit
 * code: 1 when parsing fails, a command is unknown, sending throws, or a response holds an
 * ERROR-severity problem, otherwise 0. The connector is closed in the finally block, so every send
 * must happen before then.
 */
package com.dalbelix.bloxweb.measure

import com.beust.jcommander.{JCommander, Parameter, ParameterException}
import com.dalbelix.bloxweb.LogUtils
import com.dalbelix.bloxweb.ProtoBufExchange
import com.dalbelix.bloxweb.client.ServiceConnector
import com.dalbelix.bloxweb.client.Transports
import com.dalbelix.bloxweb.measure.MeasureProtocol._

import scala.collection.JavaConversions._

/**
 * Command line tool that sends admin requests to a measure service.
 */
object AdminTool {
  import MeasureProtocol.{AdminRequest, Problem, Request}
  class Parameters {
    @Parameter(description = "commands", required = true)
    var commands: java.util.List[String] = new java.util.ArrayList[String]()

    @Parameter(names = Array("-h", "--help", "-help"), description = "Display the usage information and exit.")
    var usage = false

    @Parameter(names = Array("-u", "--uri"), description = "URI for the service", required = true)
    var uri: String = null
  }

  LogUtils.setUpRootLogger()

  /** Shared service connector */
  private val _connector = ServiceConnector.create().setTransport(Transports.tcp())

  private val SUCCCESS = 0
  private val FAILURE = 1

  def main(args : Array[String]): Unit = {
    val params = new Parameters()
    // Uses JCommander's one-argument Object constructor, looked up reflectively, so that params is
    // the object whose annotated fields parse fills in.
    val constructor = classOf[JCommander].getConstructor(classOf[java.lang.Object])
    val jc = constructor.newInstance(params)
    jc.setProgramName("admin-tool")

    var exitCode = SUCCCESS

    try {
      jc.parse(args:_*)

      if (params.usage) {
        jc.usage()
      } else {
        exitCode = sendCommands(params)
      }
    } catch {
      // With the help flag set, a parse error such as a missing required --uri only prints usage
      // and leaves the exit code at 0.
      case e : ParameterException if params.usage => jc.usage()
      case e : ParameterException =>
        System.err.println("Failed to parse command line arguments: " + e.getLocalizedMessage)
        jc.usage()
        exitCode = FAILURE
    } finally {
      _connector.close()
    }

    System.exit(exitCode)
  }

  private def sendCommands(params : Parameters) : Int = {
    var result = SUCCCESS
    // Commands run in order; a failed send marks the result but the loop goes on, while an unknown
    // command returns at once, so "refresh bogus clear-cached-logic" sends refresh and then exits
    // with 1.
    for (command <- params.commands) {
      command match {
        case "clear-cached-logic" =>
          val builder = Request.newBuilder().
              setAdminRequest(AdminRequest.newBuilder().
                setKind(AdminRequest.Kind.CLEAR_CACHED_LOGIC))
          if (sendCommand(params, builder.build()) != SUCCCESS) result = FAILURE
        case "refresh" =>
          val builder = Request.newBuilder().
            setAdminRequest(AdminRequest.newBuilder().
              setKind(AdminRequest.Kind.RESTART))
          if (sendCommand(params, builder.build()) != SUCCCESS) result = FAILURE
        case _ =>
          System.err.println(s"Unknown command: ${command}")
          return FAILURE
      }
    }
    return result
  }

  private def sendCommand(params: Parameters, message : Request) : Int = {
    var exitCode = SUCCCESS

    try {
      val exchange = new ProtoBufExchange(message, Response.newBuilder())
      // The shared connector gets its URI reset on each call before a new protobuf client is
      // created.
      val response = _connector.setURI(params.uri).
        createProtobufClient().postMessage(exchange).
        result().
        getResponseMessage.asInstanceOf[Response]

      System.err.println(s"Response:")
      System.err.println(response)

      // Problems of lower severity are printed but still count as success.
      if (asScalaBuffer(response.getProblemList).exists(_.getSeverity == Problem.Severity.ERROR)) {
          exitCode = FAILURE
      }
    } catch {
      case e : Exception =>
        System.err.println("Failure sending request: " + e.getLocalizedMessage)
        exitCode = FAILURE
    }

    exitCode
  }
}
