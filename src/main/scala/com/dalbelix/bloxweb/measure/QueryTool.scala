/*
 * Command-line client that reads request files, posts each one to a measure service and prints the
 * reply. main parses flags into Parameters with JCommander, then sendFiles walks the file list in
 * order: sendFile reads the whole file as text and sendFileProto parses it by the chosen input
 * format. It then sends the request over one shared TCP connector and prints the response in the
 * chosen output format. Each step returns SUCCCESS or FAILURE, which becomes the process exit
 * code; the connector is closed before exiting.
 */
package com.dalbelix.bloxweb.measure

import java.io._
import com.google.protobuf.TextFormat
import com.google.common.base.Charsets
import com.dalbelix.bloxweb.ProtoBufExchange
import com.dalbelix.bloxweb.client.Transports
import com.dalbelix.bloxweb.client.ServiceConnector
import com.beust.jcommander.ParameterException
import com.googlecode.protobuf.format.JsonFormat
import com.google.gson.JsonParser
import com.google.gson.GsonBuilder
import com.dalbelix.bloxweb.LogUtils
import scala.collection.JavaConversions._

object QueryTool
{
    /**
     * Strict JSON converter shared by request parsing and response printing.
     */
    protected val jsonFormat = new JsonFormat(JsonFormat.Strictness.STRICT)

    /**
     * Evaluated when the object initializes, so root logging is set up before any connection or
     * request.
     */
    private final val _ = LogUtils.setUpRootLogger() 

    /**
     * Single connector reused for every file; sendFileProto sets its URI before each post, and
     * main closes it in its finally block.
     */
    private final val _connector = 
        ServiceConnector.create().setTransport(Transports.tcp)

    private final val SUCCCESS = 0
    private final val FAILURE = 1

    def main(args : Array[String])
    {
        val params = new Parameters

        // Builds JCommander through its one-argument Object constructor, looked up by reflection,
        // passing params as the object to fill.
        val constructor = 
            classOf[com.beust.jcommander.JCommander].getConstructor(
                classOf[Object])
 
        val jc = constructor.newInstance(params)

        jc.setProgramName("query-tool")

        var exitCode = SUCCCESS

        try {
            jc.parse(args :_*)

            if (params.usage) {
                jc.usage()
            } else {
                exitCode = sendFiles(params)
            }
        } catch {
          // If -h was seen before parsing failed, only usage is printed and the exit code stays
          // SUCCCESS.
          case ex : ParameterException if params.usage => jc.usage()
          case ex : ParameterException => {
            System.err.println("Failed to parse command line arguments: " +
                ex.getLocalizedMessage())
            jc.usage()
            exitCode = FAILURE
          }
        } finally {
            _connector.close
        }

        System.exit(exitCode)
    }

    /**
     * Processes files in command-line order and returns FAILURE on the first one that fails, so
     * later files are never sent; an empty list yields SUCCCESS.
     */
    private def sendFiles(params : Parameters) : Int =
    {
        var exitCode = SUCCCESS
        
        for (file <- params.fileNames) {
            exitCode = sendFile(params, file)
            if (exitCode != SUCCCESS) {
                exitCode = FAILURE
                // stop at the first file that fails
                return exitCode
            } 
        }

        exitCode
    }

    /**
     * Reads the file with the platform default charset; each line gets a '\n' appended, so line
     * endings come out as '\n' and the text always ends with one unless the file is empty.
     */
    private def sendFile(params : Parameters, file : String) : Int =
    {
        var input : String = null
        try {
            val reader = new FileReader(file)
            val bufferedReader = new BufferedReader(reader)
            try {
            val sb = new StringBuilder
            var line = bufferedReader.readLine()

            while (line != null) {
                sb.append(line)
                sb.append('\n')
                line = bufferedReader.readLine()
            }

            input = sb.toString()
            } finally {
                bufferedReader.close()
            }
        }
        catch {
          case ex : Exception => {
            System.err.println("Failure reading file '" + file + "' : " + 
                ex.getLocalizedMessage())
            // A read error skips sending and returns FAILURE right away.
            return FAILURE
          }
        }

        sendFileProto(params, input)
    }

    /**
     * Any exception from parsing, sending or printing is caught below and reported as FAILURE.
     */
    private def sendFileProto(params : Parameters, input : String) : Int =
    {
        var exitCode = SUCCCESS
 
        try {
            val builder = MeasureProtocol.Request.newBuilder()

            // A format value other than these three throws a MatchError, which the catch turns
            // into FAILURE.
            params.inputFormat match {
              case "proto"    => TextFormat.merge(input, builder)
              case "json"     => { 
                  val inStream = new 
                      ByteArrayInputStream(input getBytes(Charsets.UTF_8))
                  jsonFormat.merge(inStream, builder) 
              }
              case "text"     => { 
                  // The whole file text, trailing newline included, becomes the single measure
                  // string of one query request.
                  builder.addQueryRequest(
                     MeasureProtocol.QueryRequest.newBuilder()
                        .addMeasureStr(input))
              }
            }

            val exchange = new ProtoBufExchange(
                builder.build, 
                MeasureProtocol.Response.newBuilder)

            val response = 
                _connector.setURI(params.uri)
                    .createProtobufClient
                    .postMessage(exchange)
                    .result
                    .getResponseMessage
                    .asInstanceOf[MeasureProtocol.Response]

            System.out.println("Response:")

            // Only proto and json are handled here; any other value fails like an unknown input
            // format.
            params.outputFormat match {
              case "proto"    => System.out.println(response)
              case "json"     => {
                // The compact JSON is parsed again with Gson just so it can be printed indented.
                val uglyJSONString = jsonFormat.printToString(response)
                val gson = new GsonBuilder().setPrettyPrinting().create()
                val jp = new JsonParser()
                val je = jp.parse(uglyJSONString)
                val prettyJsonString = gson.toJson(je)
                System.out.println(prettyJsonString)
              }
            }

            // Only ERROR-severity problems make the run fail; problems of any other severity are
            // printed but still give SUCCCESS.
            if (response.getProblemList.exists(_.getSeverity == 
                  MeasureProtocol.Problem.Severity.ERROR)) {
                exitCode = FAILURE
            }
        }
        catch {
          case ex : Exception => 
            System.err.println(
                "Failure sending request: " + ex.getLocalizedMessage())
            exitCode = FAILURE
        }

        exitCode
    }

    class Parameters
    {
        @com.beust.jcommander.Parameter(names = Array("-inputFormat"), 
            description = "Input format: json, proto, text")
        var inputFormat = "proto" 

        @com.beust.jcommander.Parameter(names = Array("-outputFormat"), 
            description = "Output format: json, proto")
        var outputFormat = "proto" 
        
        /**
         * Having no names, this collects the positional arguments as the list of files to send.
         */
        @com.beust.jcommander.Parameter(description = "files", 
                required=true)
        var fileNames : java.util.List[String] = new java.util.ArrayList[String]()

        @com.beust.jcommander.Parameter(names = Array("-h", "--help", "-help"),
                description = "Display the usage information and exit.")
        var usage = false

        @com.beust.jcommander.Parameter(names = Array("-u", "--uri"), description = "URI for the service", required = true)
        var uri : String = null
    }
}
