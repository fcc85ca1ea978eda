package com.dalbelix.bloxweb.measure

import java.io.File
import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.Optional
import java.util.concurrent.TimeUnit

import com.dalbelix.bloxweb.{ErrorReport, ProtoBufExchange}
import com.dalbelix.bloxweb.authentication.WebServerProcess.{freePort, write}
import com.dalbelix.bloxweb.client.{ServiceConnector, Transports}
import com.dalbelix.stubs.db.{Database, DbServer}
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.Descriptors.FileDescriptor
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * A query posted to a measure service of a stand-in workspace (a one-dimension model: metric
 * Sales on Product.sku) is compiled by the service into logic whose installed block holds the
 * total's aggregation rule. The server runs as its launcher starts it, with the default measure
 * service config; the stand-in evaluates no logic, so only the logic it received and the shape of
 * the (empty) answers are checked. A global service over /measure and /measure2 joins their answers.
 */
class MeasureServiceHandlerTest {
  import MeasureProtocol.{InstallRequest, Problem, Request, Response}
  import MeasureServiceHandlerTest._

  @Test
  def queryCompilesToAggregationRule(): Unit = withService { (port, db) =>
    val (code, _) = post(port, """{"query_request": [{"measure_str": ["total Sales by all Product"]}]}""")
    assertEquals(200, code)

    val logic = db.getDatabase.blockLogic("measure").asScala.filterKeys(_.contains(Program.cachePrefix))
    assertTrue(logic.toString, logic.values.exists(_.matches(
      "(?s).*\\[\\] = (agg_\\d+) <-\\s*agg<<\\1 = total\\((v_\\d+)\\)>>\\s*sales\\[\\w+\\] = \\2\\..*")))
  }

  /**
   * A count of counts counts the inner groups (classes), not the base positions (skus); a total
   * of totals over a slide keeps the slide's mapping.
   */
  @Test
  def nestedAggregationsKeepCountsAndSlides(): Unit = withService { (port, db) =>
    def logic = db.getDatabase.blockLogic("measure").asScala.filterKeys(_.contains(Program.cachePrefix))
    assertEquals(200, post(port, """{"query_request": [{"measure_str":
      ["count (count Sales by to Product.class) by all Product"]}]}""")._1)
    assertTrue(logic.toString, logic.values.exists(_.matches(
      "(?s).*agg<<agg_\\d+ = count\\(\\)>>\\s*sales\\[(\\w+)\\] = v_\\d+,\\s*sku_class\\[\\1\\] = \\w+\\..*")))
    assertEquals(200, post(port, """{"query_request": [{"measure_str":
      ["total (total Sales by slide next) by to Product.class"]}]}""")._1)
    assertTrue(logic.toString, logic.values.exists(_.contains("next_sku[")))
  }

  /** ReplTool sends no return_row_numbers and reads the report as (row, value) column pairs. */
  @Test
  def reportPairsRowsWithValuesByDefault(): Unit = withService { (port, _) =>
    assertEquals((200, """{"report":[{"report_column":[{"int_column":{}},{"int_column":{}}]}]}"""),
      post(port, """{"query_request": [{"measure_str": ["total Sales by all Product"]}]}"""))
  }

  /** Installer sends each ';'-ended statement of its files as a measure string. */
  @Test
  def installsSemicolonEndedMeasureStrings(): Unit = withService { (port, _) =>
    assertEquals((200, "{}"),
      post(port, """{"install_request": {"measure_str": ["total Sales by all Product;"]}}"""))
  }

  /**
   * Installer -r sends rules, which the workspace keeps: after a restart the service reads them
   * back (measure:rule_export) to compile a query of the rule's metric, and after another one a
   * rule can be installed again over the rule's now installed predicate.
   */
  @Test
  def installedRuleDefinesItsMetricAfterRestarts(): Unit = withService { (port, db) =>
    val rules = """{"install_request": {"rules": "rule double { formula Double { Double[s] = Sales[s] * 2. } }"}}"""
    val restart = """{"admin_request": {"kind": "RESTART"}}"""
    assertEquals((200, "{}"), post(port, rules))
    assertEquals(200, post(port, restart)._1)
    assertEquals(200, post(port, """{"query_request": [{"measure_str": ["total Double by all Product"]}]}""")._1)
    val logic = db.getDatabase.blockLogic("measure").asScala.values
    assertTrue(logic.toString, logic.exists(_.matches(
      "(?s).*double_sales\\[s\\] = (op_\\d+) <-\\s*\\1 = (metric_\\d+) \\* 2,\\s*sales\\[s\\] = \\2\\..*")))
    assertEquals(200, post(port, restart)._1)
    assertEquals((200, "{}"), post(port, rules))
  }

  /**
   * A binary client reads a refused request's answer (500) as the service's own Response with its
   * ERROR problem, and the server's own error report (400 for a request that does not parse) as
   * an ErrorReport.
   */
  @Test
  def refusedRequestReadsAsResponseAndServerErrorAsErrorReport(): Unit = withService { (port, _) =>
    val connector = ServiceConnector.create.setTransport(Transports.tcp)
    val exchange = new ProtoBufExchange(Request.newBuilder.setInstallRequest(InstallRequest.newBuilder
      .setRules("rule bad { formula Sales { Sales[s] = Sales[s] * 2. } }")).build, Response.newBuilder)
    try assertTrue(scala.util.Try(connector.setURI(s"http://localhost:$port/measure")
      .createProtobufClient.postMessage(exchange).result).isFailure)
    finally connector.close()
    val problems = exchange.getResponseMessage.asInstanceOf[Response].getProblemList.asScala
    assertTrue(problems.toString, problems.exists(p => p.getSeverity == Problem.Severity.ERROR &&
      p.getText.contains("metric Sales, in rule bad, is already defined by an EDB")))

    val c = new URL(s"http://localhost:$port/measure").openConnection.asInstanceOf[HttpURLConnection]
    c.setDoOutput(true)
    c.setRequestProperty("Content-Type", "application/json")
    c.setRequestProperty("Accept", "application/octet-stream")
    c.getOutputStream.write("""{"nope": 1}""".getBytes(UTF_8))
    assertEquals(400, c.getResponseCode)
    val error = new ProtoBufExchange(Request.newBuilder, Response.newBuilder, Optional.empty[String])
    error.setResponseBytes(c.getErrorStream.readAllBytes())
    error.setErrorResponse(400)
    assertEquals("INVALID_PROTOCOL_BUFFER",
      error.getResponseMessage.asInstanceOf[ErrorReport.Response].getErrorCode)
  }

  /** The global service joins its two targets' answers: reports row after row, and a model. */
  @Test
  def globalServiceMergesReportsAndModels(): Unit = withService { (port, _) =>
    assertEquals((200, """{"report":[{"report_column":[{"int_column":{"value":[1,2,3,4]}},""" +
      """{"int_column":{"value":[10,20,10,20]}}]}]}"""),
      post(port, """{"query_request": [{"measure_str": ["Sales"]}]}""", "global-measure"))
    val model = post(port, """{"model_request": {}}""")
    assertTrue(model._2, model._2.startsWith("""{"model":{"name":"test""""))
    assertEquals(model, post(port, """{"model_request": {}}""", "global-measure"))
  }

  private def withService(test: (Int, DbServer) => Unit): Unit = {
    val dir = Files.createTempDirectory("measure-test").toFile
    val ws = new File(dir, "ws")
    val port = freePort()
    writeWorkspace(ws, port)

    val db = new DbServer(new Database(null), 0, 0)
    var server: Process = null
    try {
      db.load("measure", ws)
      write(new File(dir, "config/lb-server.config"),
        s"[server]\nport = ${db.getPort}\nadminPort = ${db.getAdminPort}\n")
      val config = new File(dir, "test.config")
      write(config, s"[tcp:public]\nport = $port\naddress = localhost\n" +
        s"[tcp:internal]\nport = ${freePort()}\naddress = localhost\n")

      val root = new File(System.getProperty("user.dir"))
      val pb = new ProcessBuilder("bash", new File(root, "bin/lb-web-server").getPath, config.getPath)
      pb.environment.remove("DALBELIX_HOME")
      pb.environment.put("LB_WEBSERVER_HOME", root.getPath)
      pb.environment.put("LB_DEPLOYMENT_HOME", dir.getPath)
      pb.environment.put("HOME", dir.getPath)
      val log = new File(dir, "server.log")
      server = pb.redirectErrorStream(true).redirectOutput(log).start()
      val end = System.currentTimeMillis + 60000
      def text = new String(Files.readAllBytes(log.toPath), UTF_8)
      while (!text.contains("LB_WEB_INIT") && server.isAlive && System.currentTimeMillis < end)
        Thread.sleep(100)
      assertTrue(text, text.contains("LB_WEB_INIT_COMPLETE"))
      test(port, db)

    } finally {
      if (server != null) {
        server.destroy()
        server.waitFor(10, TimeUnit.SECONDS)
      }
      db.close()
    }
  }

  private def post(port: Int, json: String, prefix: String = "measure"): (Int, String) = {
    val c = new URL(s"http://localhost:$port/$prefix").openConnection.asInstanceOf[HttpURLConnection]
    c.setRequestMethod("POST")
    c.setRequestProperty("Content-Type", "application/json")
    c.setDoOutput(true)
    c.getOutputStream.write(json.getBytes(UTF_8))
    val in = if (c.getResponseCode < 400) c.getInputStream else c.getErrorStream
    (c.getResponseCode, new String(in.readAllBytes(), UTF_8).trim)
  }

}

object MeasureServiceHandlerTest {
  private val P = "com.dalbelix.bloxweb.measure.measure_protocol"
  private val MODEL =
    """name: "test"
      |dimension { name: "Product" level { name: "sku" type { kind: NAMED named: "sku" } }
      |  level { name: "class" type { kind: NAMED named: "class" } }
      |  edge { source_level: "sku" target_level: "class" pred { name: "sku_class" } } }
      |metric { name: "Sales" predicate { name: "sales" } signature { kind: BASE base_signature {
      |  intersection { qualified_level { dimension: "Product" level: "sku" } }
      |  type { kind: SINGLETON type { kind: INT } } } } }
      |metric { name: "Double" predicate { name: "double_sales" } signature { kind: BASE base_signature {
      |  intersection { qualified_level { dimension: "Product" level: "sku" } }
      |  type { kind: SINGLETON type { kind: INT } } } } }
      |slide { name: "next" map { name: "next_sku" } source_level { label: "Product" dimension: "Product" level: "sku" }
      |  target_label: "Product" target_dimension: "Product" target_level: "sku" }""".stripMargin

  /**
   * The README's measure workspace: services /measure, /measure2 and /global-measure (over the
   * first two at the port), the model, its predicates and the facts of sales.
   */
  def writeWorkspace(ws: File, port: Int): Unit = {
    val targets = s"""handler_config { global_protobuf { target { uri: "http://localhost:$port/measure" }
      |target { uri: "http://localhost:$port/measure2" } } }""".stripMargin
    for ((name, handler, more) <- Seq(("measure", "measure", ""), ("measure2", "measure", ""),
        ("global-measure", "global-measure", targets)))
      write(new File(ws, s"$name.service.txt"), s"""prefix: "/$name" handler: "$handler" $more
        |request_protocol: "lb:web:measure_service" request_message: "$P.Request"
        |response_protocol: "lb:web:measure_service" response_message: "$P.Response"""".stripMargin)
    write(new File(ws, "sku.predicate.txt"), """qualified_name: "sku" is_entity: true
      |key_argument: "sku" derivation_type: EXTENSIONAL ref_mode_name: "sku_id"""".stripMargin)
    write(new File(ws, "sku_id.predicate.txt"), """qualified_name: "sku_id" is_ref_mode: true
      |key_argument: "sku" value_argument: "string" derivation_type: EXTENSIONAL""".stripMargin)
    write(new File(ws, "class.predicate.txt"), """qualified_name: "class" is_entity: true
      |key_argument: "class" derivation_type: EXTENSIONAL ref_mode_name: "class_id"""".stripMargin)
    write(new File(ws, "class_id.predicate.txt"), """qualified_name: "class_id" is_ref_mode: true
      |key_argument: "class" value_argument: "string" derivation_type: EXTENSIONAL""".stripMargin)
    write(new File(ws, "sku_class.predicate.txt"), """qualified_name: "sku_class" key_argument: "sku"
      |value_argument: "class" derivation_type: EXTENSIONAL""".stripMargin)
    write(new File(ws, "next_sku.predicate.txt"), """qualified_name: "next_sku" key_argument: "sku"
      |value_argument: "sku" derivation_type: EXTENSIONAL""".stripMargin)
    write(new File(ws, "sales.predicate.txt"), """qualified_name: "sales" key_argument: "sku"
      |value_argument: "int" derivation_type: EXTENSIONAL""".stripMargin)
    write(new File(ws, "int:multiply.predicate.txt"), """qualified_name: "int:multiply"
      |key_argument: "int" key_argument: "int" value_argument: "int"""".stripMargin)
    write(new File(ws, "measure:admin:allowed.predicate.txt"), """qualified_name: "measure:admin:allowed"
      |value_argument: "string" derivation_type: EXTENSIONAL""".stripMargin)
    write(new File(ws, "measure:admin:allowed.relation.txt"),
      """name: "measure:admin:allowed" column { string_column { values: "enabled" } }""")
    write(new File(ws, "sales.relation.txt"), """name: "sales"
      |column { entity_column { index_values { uint64_column { values: 1 values: 2 } } } }
      |column { int64_column { values: 10 values: 20 } }""".stripMargin)
    write(new File(ws, "messages/lb:web:measure_service/MeasureModel.txt"), MODEL)
    Files.write(new File(ws, "lb:web:measure_service.desc").toPath,
      descriptorSet(MeasureProtocol.getDescriptor).toByteArray)
  }

  /** The file of the protocol after the files it imports, as protoc --include_imports writes it. */
  private def descriptorSet(file: FileDescriptor): FileDescriptorSet = {
    val files = scala.collection.mutable.LinkedHashSet[FileDescriptor]()
    def add(f: FileDescriptor): Unit = {
      f.getDependencies.asScala.foreach(add)
      files += f
    }
    add(file)
    FileDescriptorSet.newBuilder.addAllFile(files.map(_.toProto).asJava).build
  }
}
