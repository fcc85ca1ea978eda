/*
 * Supplies JUnit sample tests with a protobuf client for the measure service, plus helpers that
 * build requests, send them and assert on the replies. setUp and tearDown bracket each test with
 * prototype setup and timing, and the timing can be appended to a CSV file named by
 * LB_MEASURE_PERF_CSV. Requests go through call, which blocks on the client and turns failed
 * exchanges into exceptions; multiUpdateB gathers updates, queries, locks and parameter bindings
 * into one Request. Report assertions treat columns as pairs of a row-number column and a value
 * column. The CSV helpers compare textual query results as unordered relations with numeric
 * tolerance, and the lazy env feeds the expression and intersection parsers.
 */
package com.dalbelix.bloxweb.measure.samples

import com.google.common.collect.{HashBasedTable, Table}
import com.google.protobuf.InvalidProtocolBufferException
import com.googlecode.protobuf.format.JsonFormat
import com.dalbelix.bloxweb.client._
import com.dalbelix.bloxweb.measure._
import com.dalbelix.bloxweb.measure.cubiql.ProtobufConversion.convert
import com.dalbelix.bloxweb.measure.cubiql.Surface.Expr
import com.dalbelix.bloxweb.measure.cubiql.UpdateLang.{Transform, Kind, Update}
import com.dalbelix.bloxweb.measure.cubiql.{Constant, _}
import com.dalbelix.bloxweb.measure.parser.{ParseUtil, IdentState}
import com.dalbelix.bloxweb.measure.semantic.{KeyOrder, Types}
import com.dalbelix.bloxweb.measure.semantic.Types.T
import com.dalbelix.bloxweb._
import _root_.junit.framework.Assert

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.math

import java.util.concurrent.ExecutionException
import java.util.Optional

import org.junit.After
import org.junit.Before

import scala.collection.JavaConversions._
import scala.collection.Seq
import java.util
import com.dalbelix.connect.Conversions
import com.dalbelix.bloxweb.batch.Batch.TCPTransportConfig

/**
 * Base class for sample-based tests that talk to the measure service.
 */
abstract class SampleTest(uri: String) extends NamedTest with PrototypeTestCase {
  import com.dalbelix.bloxweb.measure.MeasureProtocol._
  /**
   * Built once per test instance. The builder is read for its default timeout before that timeout
   * is overwritten, so the transport waits three times as long as the default.
   */
  protected val connector: ServiceConnector = {
    val conf = TCPTransportConfig.newBuilder
    // 3x the default timeout.
    conf.setTimeout(3 * conf.getTimeout)
    ServiceConnector.create.setTransport(ClientConfigUtils.getTCPTransport(conf.build))
  }
  /**
   * Bound to the constructor's uri; every protobuf call below, including the QueryUtil
   * delegations, goes through this client.
   */
  protected val client: ProtobufServiceClient = connector.setURI(uri).createProtobufClient

  /**
   * Filled with System.nanoTime in setUp and tearDown. nanoTime has an arbitrary origin, so only
   * the difference between the two is meaningful as a duration.
   */
  private var testTimeStart: Long = _
  private var testTimeEnd: Long = _

  protected val jsonFormat: JsonFormat = new JsonFormat(1)

  /**
   * Lazy, so the Workspace is built from getPrototype on first use rather than when the instance
   * is constructed. Every parse helper below derives its IdentState from this environment.
   */
  implicit protected lazy val env = Environment.create(new Workspace(getPrototype),
    MeasureState.logger, false)

  /**
   * Prototype setup runs first, so the recorded start time excludes it.
   */
  @Before
  def setUp() {
    super.setUpPrototype()
    testTimeStart = System.nanoTime
  }

  /**
   * Records the end time before tearing down the prototype, so teardown cost stays out of the
   * measurement.
   */
  @After
  def tearDown() {
    testTimeEnd = System.nanoTime
    // Timing is written only when this environment variable is set; otherwise only the stderr
    // runtime line below is produced.
    val csvOut = System.getenv("LB_MEASURE_PERF_CSV")
    if (csvOut != null) {
      val csvOutFile = new File(csvOut)
      try {
        // Existence is checked before the FileWriter opens the file in append mode, because
        // opening creates it; the header row is therefore written only into a file that did not
        // exist yet.
        val exists = csvOutFile.exists
        val writer = new FileWriter(csvOutFile, true)
        if (!exists)
          writer.append("EXPERIMENT|WORKSPACE|BEGIN|END\n")
        // One pipe-separated row per test: test name, prototype workspace, then raw start and end
        // nanoTime values.
        writer.append(testName)
        writer.append('|')
        writer.append(getPrototype)
        writer.append('|')
        writer.append(testTimeStart.toString)
        writer.append('|')
        writer.append(testTimeEnd.toString)
        writer.append('\n')
        writer.flush
        writer.close
      } catch {
        // A failure to write the CSV only prints a warning, so timing problems never fail the
        // test.
        case e: IOException =>
          System.err.println("WARNING: error writing timing information to " + csvOutFile)
      }
    }
    // Integer division of nanoseconds by 1,000,000 truncates to whole milliseconds, e.g. 2,499,999
    // ns prints as 2ms.
    System.err.println("\nTotal runtime: " + ((testTimeEnd - testTimeStart) / 1000000) + "ms")
    super.tearDownPrototype()
  }

  /*
   * Installs the given rules; currently identical to installRules.
   */
  def installRecalcRules(rules: String) {
    installRules(rules)
  }

  /**
   * Sends the rules in an InstallRequest, blocks until the service replies, and fails the test if
   * the reply carries any ERROR-severity problem.
   */
  def installRules(rules: String) {

    val builder: Request.Builder = Request.newBuilder.setInstallRequest(
      InstallRequest.newBuilder.setRules(rules))
    val exchange: ProtoBufExchange = new ProtoBufExchange(
      builder.build, Response.newBuilder)
    try {
      // get() blocks on the future, so the response message is populated before it is read on the
      // next line.
      client.postMessage(exchange).get // block until we hear back
      val response: Response = exchange.getResponseMessage.asInstanceOf[Response]
      assertNoException(response)
    }
    catch {
      // Assert.fail throws, so each throw after it is never reached and only gives the branch a
      // type. Each listed exception kind ends the test with its message.
      case e: InterruptedException => {
        Assert.fail(e.getMessage)
        throw new RuntimeException("IMPOSSIBLE")
      }
      case e: ExecutionException => {
        Assert.fail(e.getMessage)
        throw new RuntimeException("IMPOSSIBLE")
      }
      case e: ServiceClientException => {
        Assert.fail(e.getMessage)
        throw new RuntimeException("IMPOSSIBLE")
      }
      case e: InvalidProtocolBufferException => {
        Assert.fail(e.getMessage)
        throw new RuntimeException("IMPOSSIBLE")
      }
    }
  }

  /**
   * Prefix for the exception raised when the service answers with an ErrorReport.Response instead
   * of a Response.
   */
  protected val errorReportMessage="Protobuf call produced an ErrorReport.Response: "
  /**
   * Blocks until the exchange completes and returns its Response. On any Throwable it still looks
   * at whatever message the exchange holds: a Response is returned as if the call succeeded, so
   * its problem list can be asserted on. An ErrorReport.Response is rethrown with its text
   * appended to errorReportMessage, and anything else is rethrown generically; the original
   * Throwable is the cause in both cases.
   */
  protected def call(exchange: ProtoBufExchange): Response = {
    val responseMessage =
      try {
        client.postMessage(exchange).get // block until we hear back
        exchange.getResponseMessage.asInstanceOf[Response]
      }
      catch {
        case t: Throwable =>
          val m = exchange.getResponseMessage
          val responseMessage =
            m match {
              case x:Response => x
              case x:ErrorReport.Response =>
                throw new RuntimeException(errorReportMessage.concat(x.toString), t)
              case x =>
                throw new RuntimeException("Could not execute request: ", t)
            }
          responseMessage
      }

    responseMessage
  }

  /**
   * Wraps a prebuilt Request in an exchange that expects a Response builder back.
   */
  protected def call(request: Request): Response = {
    val exchange: ProtoBufExchange = new ProtoBufExchange(
      request,
      Response.newBuilder)
    call(exchange)
  }

  /**
   * The request builder starts empty and is filled from the JSON text by setRequestJSON, with the
   * "strict" option passed to the exchange.
   */
  protected def callJSON(json: String): Response = {
    val exchange: ProtoBufExchange = new ProtoBufExchange(
      Request.newBuilder, Response.newBuilder, Optional.of("strict"))
    exchange.setRequestJSON(json)
    call(exchange)
  }

  /**
   * Only ERROR-severity problems fail the test; warnings and lower pass. The response is returned
   * so calls can be chained.
   */
  protected def assertNoException(response: Response) = {
    if (response.getProblemList.exists(_.getSeverity == Problem.Severity.ERROR)) {
      Assert.fail("Error in response: " + response.toString)
    }
    response
  }

  /**
   * Fails unless at least one problem has ERROR severity, so an empty problem list also fails.
   */
  protected def assertException (response: Response) = {
    if (response.getProblemList.forall(_.getSeverity != Problem.Severity.ERROR)) {
      Assert.fail("No errors in response: " + response)
    }
    response
  }

  /**
   * Counts raw report columns, which in row-numbered reports is twice the number of value columns.
   */
  protected def assertColumns(response: Report, count: Int) = {
    Assert.assertEquals("Column Count", count, response.getReportColumnCount)
    response
  }

  /**
   * Asserts that each response contains the tuples of the other, up to some permutation of rows
   */
  protected def assertEquivalentResponse(response1: Report, response2: Report,
                                         hasRowNumbers: Boolean): Unit = {
    // Checking containment in both directions with exact per-tuple counts makes the two reports
    // equal as multisets of tuples.
    assertContainsResponse(response1, hasRowNumbers, response2)
    assertContainsResponse(response2, hasRowNumbers, response1)
  }

  /**
   * Reads a row-numbered report in which columns 2i and 2i+1 hold row ids and values for value
   * column i. Returns every row id seen in any pair, plus a table mapping (pair index, row id) to
   * the value's position j. Example: pairs ([5,7],[1.0,2.0]) and ([7],[10]) give rows {5,7} and
   * entries (0,5)->0, (0,7)->1, (1,7)->0.
   */
  protected def computeRowMapping(response: Report): (Set[Long], Table[Int, Long, Int]) = {
    var rows: Set[Long] = Set()
    val rowMap: Table[Int, Long, Int] = HashBasedTable.create[Int, Long, Int]

    // Integer division ignores a trailing unpaired column when the count is odd.
    for (i <- 0 until response.getReportColumnCount / 2) {
      val column = response.getReportColumn(i * 2).getIntColumn
      for (j <- 0 until column.getValueCount) {
        val row = column.getValue(j)
        rows = rows + row
        // A row id repeated within one id column overwrites its earlier position, so the last
        // occurrence wins.
        rowMap.put(i, row, j)
      }
    }

    (rows, rowMap)
  }

  /**
   * Asserts that the first response contains all the tuples in the second (ignoring row order
   * and row labels).
   */
  protected def assertContainsResponse(response1: Report, hasRowNumbers: Boolean,
                                       response2: Report): Report = {
    // Multiset of distinct tuples from response2, mapped to how many rows produce each tuple.
    var tupleMap: Map[List[Any], Int] = Map()

    // Only row-numbered reports are handled; without row numbers the test fails immediately.
    if (hasRowNumbers) {
      val (rows, rowMap) = computeRowMapping(response2)

      for (row <- rows) {
        var tuple: List[Any] = List()
        for (i <- 0 until response2.getReportColumnCount / 2) {
          // A row missing from pair i contributes null at position i. With the example above, row
          // 5 yields [1.0, null] and row 7 yields [2.0, 10].
          if (!rowMap.contains(i, row)) {
            tuple = tuple :+ null
          }
          else {
            val column = response2.getReportColumn(i * 2 + 1)
            val j = rowMap.get(i, row)
            // A value is appended only for bool, int or float value columns.
            if (column.hasBoolColumn)
              tuple = tuple :+ column.getBoolColumn.getValue(j)
            else if (column.hasIntColumn)
              tuple = tuple :+ column.getIntColumn.getValue(j)
            else if (column.hasFloatColumn)
              tuple = tuple :+ column.getFloatColumn.getValue(j)
          }
        }

        if (tupleMap.contains(tuple)) {
          tupleMap = tupleMap + (tuple -> (tupleMap(tuple) + 1))
        }
        else {
          tupleMap = tupleMap + (tuple -> 1)
        }
      }
    }
    else {
      Assert.fail()
    }

    // Each distinct tuple must occur in response1 exactly as many times as in response2, because
    // assertContainsTuple asserts an exact count.
    for ((tuple, count) <- tupleMap) {
      assertContainsTuple(response1, hasRowNumbers, count, tuple:_*)
    }

    response1
  }

  /**
   * Asserts that the response contains the given tuple exactly count times.
   */
  @scala.annotation.varargs
  protected def assertContainsTuple(response: Report, hasRowNumbers: Boolean,
                                    count: Int, tuple: Any*): Report = {
    // Number of rows in the report whose values match the whole tuple.
    var found = 0

    if (hasRowNumbers) {
      val (rows, rowMap) = computeRowMapping(response)

      // Every row id is tested independently, and tuple position i is compared against value
      // column 2i+1 of that row.
      for (row <- rows) {
        var matches = true

        for (i <- tuple.indices) {
          val o = tuple(i)
          val column = response.getReportColumn(i * 2 + 1)
          // A null expected value means the row must be absent from that column pair; a non-null
          // value requires the row to be present.
          if (o == null) {
            if (rowMap.contains(i, row)) {
              matches = false
            }
          }
          else if (!rowMap.contains(i, row)) {
            matches = false
          }
          else {
            val j = rowMap.get(i, row)

            // Integer values compare exactly, and an expected integer in a non-int column fails
            // the test rather than counting as a mismatch.
            def checkInt(l: Long) {
              if (column.hasIntColumn()) {
                if (l != column.getIntColumn.getValue(j))
                  matches = false
              } else {
                Assert.fail("Was expecting an integer column in this position" )
              }
            }

            // Float comparison is exact equality of doubles, with no tolerance.
            def checkFloat(d: Double) {
              if (column.hasFloatColumn()) {
                if (d != column.getFloatColumn.getValue(j))
                  matches = false
              } else {
                Assert.fail("Was expecting a float column in this position" )
              }
            }

            o match {
              case s: String =>
                // A String may match a string column by exact equality or a decimal column. A
                // decimal column is compared either against its string values or against the
                // decimal rebuilt from sign, integral and fraction digits.
                if (!column.hasStringColumn() && !column.hasDecimalColumn()) {
                  Assert.fail("Was expecting a string or decimal column in this position" )
                } else if (column.hasStringColumn() && s != column.getStringColumn.getValue(j)) {
                  matches = false
                } else if (column.hasDecimalColumn()) {
                  val decColumn = column.getDecimalColumn
                  if (decColumn.getValueCount > 0) {
                    matches = matches && s.equals(decColumn.getValue(j))
                  } else if (decColumn.getNegativeCount > 0) {
                    // Trailing zeros are stripped on both sides, so an expected "1.50" matches a
                    // stored 1.5.
                    val bd: math.BigDecimal = Conversions.convert(decColumn.getNegative(j),
                      decColumn.getIntegralDigit(j), decColumn.getFractionDigit(j))
                      .stripTrailingZeros
                    matches = matches && new math.BigDecimal(s).stripTrailingZeros.equals(bd)
                  }
                }
              // Int and Long both go to the integer check, and Float and Double both go to the
              // float check after widening.
              case n: Int => checkInt(n.toLong)
              case n: Long => checkInt(n)
              case f: Float => checkFloat(f.toDouble)
              case d: Double => checkFloat(d)
              case other =>
                Assert.fail("Unexpected tuple value " + other + " of type " + other.getClass )
            }
          }
        }

        if (matches) {
          found += 1
        }
      }
    }
    else {
      Assert.fail()
    }

    // An exact count is required, so count 0 asserts the tuple is absent and extra matching rows
    // also fail.
    Assert.assertEquals(count, found)

    response
  }

  /**
   * Takes Java lists of equal length, from the scala assert. Each tuples element is passed as a
   * single vararg, so it is compared only against the first value column and must match
   * counts.get(i) rows exactly.
   */
  def assertContainsTuples[T](response: Report,
                              counts: util.List[Integer],
                              tuples: util.List[T]): Report = {
    assert(counts.size == tuples.size)
    for(i <- Range(0, counts.size)) {
      assertContainsTuple(response, hasRowNumbers = true, counts.get(i), tuples.get(i))
    }
    response
  }

  /**
   * Checks the value count of whichever typed column is set; a column of any other kind fails the
   * scala assert.
   */
  protected def assertColumnSize(response: Report, index: Int, size: Int) = {
    val c = response.getReportColumn(index)
    Assert.assertNotNull("Could not find column at index " + index, c)
    if (c.hasBoolColumn) {
      Assert.assertEquals(size, c.getBoolColumn.getValueCount)
    } else if (c.hasDecimalColumn) {
      Assert.assertEquals(size, c.getDecimalColumn.getValueCount)
    } else if (c.hasFloatColumn) {
      Assert.assertEquals(size, c.getFloatColumn.getValueCount)
    } else if (c.hasIntColumn) {
      Assert.assertEquals(size, c.getIntColumn.getValueCount)
    } else if (c.hasStringColumn) {
      Assert.assertEquals(size, c.getStringColumn.getValueCount)
    } else {
      // TODO: no dates.
      assert(false, "BUG: SampleTest.assertColumnSize has unanticipated argument")
    }
    response
  }

  /**
   * The negative index and size checks use scala assert, so they raise AssertionError rather than
   * a JUnit failure.
   */
  protected def assertStringColumn(response: Report, index: Int, size: Int) = {
    assert(index >= 0)
    assert(size >= 0)
    Assert.assertTrue("string_column", response.getReportColumn(index).hasStringColumn)
    Assert.assertEquals(size, response.getReportColumn(index).getStringColumn.getValueCount)
    response
  }

  protected def assertStringColumnValue(response: Report, columnIndex: Int, valueIndex: Int,
                                        value: String) = {
    assert(columnIndex >= 0)
    assert(valueIndex >= 0)
    Assert.assertEquals(value, response.getReportColumn(columnIndex).getStringColumn
      .getValue(valueIndex))
    response
  }

  protected def assertIntColumn(response: Report, index: Int, size: Int) = {
    assert(index >= 0)
    assert(size >= 0)
    Assert.assertTrue("int_column", response.getReportColumn(index).hasIntColumn)
    Assert.assertEquals(size, response.getReportColumn(index).getIntColumn.getValueCount)
    response
  }

  protected def assertIntColumnValue(response: Report, columnIndex: Int, valueIndex: Int,
                                     value: Int) = {
    assert(columnIndex >= 0)
    assert(valueIndex >= 0)
    Assert.assertEquals(value, response.getReportColumn(columnIndex).getIntColumn.
      getValue(valueIndex))
    response
  }

  protected def assertFloatColumn(response: Report, index: Int, size: Int) = {
    assert(index >= 0)
    assert(size >= 0)
    Assert.assertTrue("float_column", response.getReportColumn(index).hasFloatColumn)
    Assert.assertEquals(size, response.getReportColumn(index).getFloatColumn.getValueCount)
    response
  }

  protected def assertFloatColumnValue(response: Report, columnIndex: Int, valueIndex: Int,
                                       value: Double) = {
    assert(columnIndex >= 0)
    assert(valueIndex >= 0)
    Assert.assertEquals(value, response.getReportColumn(columnIndex).getFloatColumn
      .getValue(valueIndex))
    response
  }

  /**
   * Accepts the size if it equals either the number of string values or the number of
   * integral-digit entries, since decimals may arrive in either form.
   */
  protected def assertDecimalColumn(response: Report, index: Int, size: Int) = {
    assert(index >= 0)
    assert(size >= 0)

    Assert.assertTrue("decimal128_column", response.getReportColumn(index).hasDecimalColumn)
    // The values may be held in the integral-digit field instead of as strings.
    Assert.assertTrue(size == response.getReportColumn(index).getDecimalColumn.getValueCount
      || size == response.getReportColumn(index).getDecimalColumn.getIntegralDigitCount)
    response
  }


  /* -------------------------------------------------------------------------- */
  /* Methods for comparing the contents of two relations                        */
  /* -------------------------------------------------------------------------- */

  // TODO: can we detect when numbers are formatted as floats vs ints?
  // For now, we assume all numbers are floats

  /**
    * Converts a tuple into a comma-separated string representation
    */
  def tupleToCSV(tuple: List[String], delim: Char = ','): String =
    // Each field is wrapped in double quotes without escaping embedded quotes, e.g. List("a","b")
    // gives "a","b".
    tuple.map("\"" + _ + "\"").mkString(delim.toString)

  /**
    * Converts a relation into a comma-separated string representation
    */
  def relationToCSV(rel: List[List[String]], delim: Char = ','): String =
    (rel.map { x: List[String] => tupleToCSV(x, delim)}).mkString("\n")

  /**
    * Converts a well-formed LogiQL expression into an object that allows introspection of the ast
    */
  def parseConvert(text: String): Expr = {
    // The expression is parsed with an IdentState derived from env and then converted into the
    // surface Expr form, using an IdentState derived the same way.
    convert(ParseUtil.parseExprString(text,
      "Parse error in expression")(PreModel_to_IdentState(Model_to_PreModel(Environment_to_Model(env)))),
      PreModel_to_IdentState(Model_to_PreModel(Environment_to_Model(env))))
  }

  /**
    * Converts a comma-separated string representation into a tuple
    */
  def csvLineToTuple(line: String, delim: Char = ','): List[String] = {
    var parts: List[String] = List()
    var sb: StringBuilder = new StringBuilder
    var inQuote: Boolean = false
    var quotedPart: Option[String] = None

    val finalLine = line.trim + delim
    finalLine.iterator.foreach {
      // An opening quote resets the buffer, so characters between the previous delimiter and the
      // quote are discarded.
      case '\"' if !inQuote =>
        sb = new StringBuilder
        inQuote = true
      case '\"' =>
        // The closing quote records the quoted text; later characters before the delimiter still
        // go into sb but are ignored, because quotedPart takes precedence on flush.
        quotedPart = Some(sb.toString)
        inQuote = false
      case `delim` if inQuote =>
        sb.append(delim)
      case `delim` =>
        parts = parts :+ quotedPart.getOrElse(sb.toString.trim)
        quotedPart = None
        sb = new StringBuilder
      case c =>
        sb.append(c)
    }

    parts
  }

  /**
    * Converts a comma-separated string representation of a relation into a list of tuples
    */
  private def csvLinesToRelation(lines: List[String], delim: Char = ','): List[List[String]] =
    lines.map(csvLineToTuple(_, delim))

  /**
    * Converts a comma-separated string representation of a relation into a list of tuples
    */
  def csvToRelation(csv: String, delim: Char = ','): List[List[String]] =
    // The whole text is trimmed and split on newlines, so every line, including any header,
    // becomes a tuple.
    csvLinesToRelation(csv.trim.split("\n").toList, delim)

  /**
    * Converts a comma-separated string representation of a relation
    *   into a list of tuples (without its header)
    */
  def csvHeaderToRelation(csv: String, delim: Char = ','): List[List[String]] =
    // Drops the first line as a header; text with only a header, or empty text, yields an empty
    // relation.
    csvLinesToRelation(csv.trim.split("\n").tail.toList, delim)

  /**
    * Converts a comma-separated string representation of a tuple (header)
    *   into a list of tuples
    */
  def csvHeaderToTuple(csv: String, delim: Char = ','): List[String] =
    // Parses only the first line, which is the header.
    csvLineToTuple(csv.trim.split("\n").head, delim)

  /**
    * Compares two strings, not using string equality,
    *   but instead treating them as numbers if possible
    *   then tuples will different number representations
    *   (1.0 vs 1) evaluate to be "equal", modulo floats sufficiently close
    */
  def smartCompare(s1: String, s2: String): Boolean = {
    val epsilon: Double = 1e-5
    try {
      val d1: Double = s1.toDouble
      val d2: Double = s2.toDouble
      Math.abs(d1 - d2) < epsilon
    }
    // TODO: currently necessary since we don't have type information
    catch {
      case _: Throwable => try {
        val i1: Int = s1.toInt
        val i2: Int = s2.toInt
        i1 == i2
      }
      catch {
        case _: Throwable  => s1 == s2
      }
    }
  }

  /**
    * Compares two tuples (as lists of strings) elementwise via smartCompare
    */
  def tupleCompare(t1: List[String], t2: List[String]): Boolean =
    // Tuples of different lengths never match; otherwise every position must pass smartCompare.
    t1.length == t2.length && t1.zip(t2).forall { case (s1, s2) => smartCompare(s1, s2) }

  /**
    * Reports whether or not a given tuple appears in a given relation
    * (using smartCompare under the hood)
    */
  def containsTuple(tuple: List[String])(implicit relation: List[List[String]]): Boolean =
    // The relation is implicit, so callers can bring one into scope and check several tuples
    // against it.
    relation.exists(tupleCompare(_, tuple))

  /**
   * Failure message shows the tuple; the relation comes from the implicit in scope.
   */
  def assertContainsTuple(tuple: List[String])
                         (implicit relation: List[List[String]]): Unit =
    Assert.assertTrue("tuple " + tuple + " not found in relation",
      containsTuple(tuple))

  /**
    * Reports whether or not two relations are equal
    */
  def equalRelations(rel1: List[List[String]], rel2: List[List[String]]): Boolean =
    // Mutual containment ignores duplicates and order, so [[1],[1]] and [[1]] count as equal.
    rel1.forall(containsTuple(_)(rel2)) && rel2.forall(containsTuple(_)(rel1))

  /**
   * Computes the tuples missing from each side and fails with a message showing both relations and
   * both differences. An empty label omits that side's header and parenthesised name from the
   * message.
   */
  private def assertEqualRelationsInner(rel1_label: String, rel1: List[List[String]],
                                          rel2_label: String, rel2: List[List[String]],
                                          delim: Char): Unit = {

    val notInR2 = rel1.filter(!containsTuple(_)(rel2))
    val notInR1 = rel2.filter(!containsTuple(_)(rel1))

    val rel1_header = if (rel1_label == "") "" else rel1_label + "\n-------------\n"
    val rel2_header = if (rel2_label == "") "" else rel2_label + "\n-------------\n"
    val rel1_parens = if (rel1_label == "") "" else "(" + rel1_label + ") "
    val rel2_parens = if (rel2_label == "") "" else "(" + rel2_label + ") "

    Assert.assertTrue("Relations are not equivalent:" +
        "\n\n" + rel1_header + relationToCSV(rel1, delim) +
        "\n\nvs\n\n" + rel2_header + relationToCSV(rel2, delim) +
        "\n\nNot in the second " + rel2_parens + "relation:\n\n" + relationToCSV(notInR2, delim) +
        "\n\nNot in the first " + rel1_parens + "relation:\n\n" + relationToCSV(notInR1, delim),
      notInR1.isEmpty && notInR2.isEmpty)
  }

  /**
    * Asserts that a given response is a comma-separated representation
    *   of a relation that is equal to the given comma-separated inline relation
    */
  def assertEqualRelations(response: Either[String, String], expected: String,
                           delim: Char = ',', response_label: String = "",
                           expected_label: String = ""): Unit = {
    // The response must be a success (Left); neither side has a header line removed before
    // comparison.
    val r1 = csvToRelation(assertQuerySuccess(response), delim)
    val r2 = csvToRelation(expected, delim)
    assertEqualRelationsInner(response_label, r1, expected_label, r2, delim)
  }

  /**
   * Header lines must match exactly as parsed tuples, in order and with no numeric tolerance. The
   * remaining lines are then compared as unordered relations using smartCompare.
   */
  def assertEqualHeaderRelations(
      response: Either[String, String],
      expected: String,
      delim: Char = ',',
      response_label: String = "",
      expected_label: String = ""): Unit = {
    val rel1 = assertQuerySuccess(response)
    val rel2 = expected
    val r1 = csvHeaderToRelation(rel1, delim)
    val r2 = csvHeaderToRelation(rel2, delim)
    Assert.assertEquals(csvHeaderToTuple(rel1, delim), csvHeaderToTuple(rel2, delim))
    assertEqualRelationsInner(response_label, r1, expected_label, r2, delim)
  }

  /**
   * Both sides are query responses, and each must be a success before its header and body are
   * compared.
   */
  def assertEqualHeaderRelations(
      response: Either[String, String],
      expected: Either[String, String],
      delim: Char): Unit = {
    val response_label: String = ""
    val expected_label: String = ""
    val rel1 = assertQuerySuccess(response)
    val rel2 = assertQuerySuccess(expected)
    val r1 = csvHeaderToRelation(rel1, delim)
    val r2 = csvHeaderToRelation(rel2, delim)
    Assert.assertEquals(csvHeaderToTuple(rel1), csvHeaderToTuple(rel2))
    assertEqualRelationsInner(response_label, r1, expected_label, r2, delim)
  }

  /**
   * Same comparison with ',' as the delimiter.
   */
  def assertEqualHeaderRelations(
      response: Either[String, String],
      expected: Either[String, String]): Unit = {
    val delim = ','
    assertEqualHeaderRelations(response, expected, delim)
  }

  /**
    * Asserts that a given query response is a success, and returns the response
    */
  def assertQuerySuccess(response: Either[String, String]): String = response match {
    case Left(result) => result
    case Right(error) =>
      Assert.fail("Expected query success, but got the error: \n" + error)
      ???
  }
  /**
    * Asserts that a given query response is an error, and returns the error
    */
  def assertQueryFailure(response: Either[String, String]): String = response match {
    case Right(error) => error
    case Left(result) =>
      Assert.fail("Expected query failure, but got the result: \n" + result)
      ???
  }

  /**
   * Maps the runtime type of a scalar to its protobuf Type kind. Int and Long both become INT, and
   * Float and Double both become FLOAT. Any other type throws.
   */
  def anyToType(value: Any): Type = {
    val builder = Type.newBuilder
    value match {
      case _: Long | _:Int =>
        builder.setKind(Type.Kind.INT)
      case _: Float | _:Double =>
        builder.setKind(Type.Kind.FLOAT)
      case _: BigDecimal =>
        builder.setKind(Type.Kind.DECIMAL)
      case _: String =>
        builder.setKind(Type.Kind.STRING)
      case _: Boolean =>
        builder.setKind(Type.Kind.BOOLEAN)
      case _ =>
        throw new RuntimeException("Unexpectecd value " + value)
    }
    builder.build
  }

  /**
   * Builds the cubiql Constant matching anyToType's kinds. A value of any other type raises a
   * MatchError, since there is no default case.
   */
  def anyToConst(value: Any): Constant = {
    val pConst: Constant = value match {
      case value: Long => new IntConstant(value)
      case value: Int => new IntConstant(value)
      case value: Float => new FloatConstant(value)
      case value: Double => new FloatConstant(value)
      // Adding BigDecimal(0.0), which has scale 1, gives the result at least one fractional digit,
      // e.g. 5 becomes 5.0.
      case value: BigDecimal => new DecimalConstant(BigDecimal(value.toString) + BigDecimal(0.0))
      case value: String => new StringConstant(value)
      case value: Boolean => new BoolConstant(value)
    }
    pConst
  }

  /**
   * Chooses the protobuf column kind from the first element and casts every element to that type,
   * so the column must be homogeneous. An empty list throws from head.
   */
  def colToProto(column: List[Any]): Column = {
    val builder = Column.newBuilder
    column.head match {
      case _: Long =>
        val intColumn = IntColumn.newBuilder
        column foreach { (value: Any) =>
          intColumn.addValue(value.asInstanceOf[Long])
        }
        builder.setIntColumn(intColumn)
      case _: Int =>
        val intColumn = IntColumn.newBuilder
        column foreach { (value: Any) =>
          intColumn.addValue(value.asInstanceOf[Int])
        }
        builder.setIntColumn(intColumn)
      case _: Float =>
        val floatColumn = FloatColumn.newBuilder
        column foreach { (value: Any) =>
          floatColumn.addValue(value.asInstanceOf[Float])
        }
        builder.setFloatColumn(floatColumn)
      case _: Double =>
        val floatColumn = FloatColumn.newBuilder
        column foreach { (value: Any) =>
          floatColumn.addValue(value.asInstanceOf[Double])
        }
        builder.setFloatColumn(floatColumn)
      case _: BigDecimal =>
        val decimalColumn = DecimalColumn.newBuilder
        column foreach { (value: Any) =>
          // Decimals are sent as their string form.
          decimalColumn.addValue(value.toString)
        }
        builder.setDecimalColumn(decimalColumn)
      case _: String =>
        val stringColumn = StringColumn.newBuilder
        column foreach { (value: Any) =>
          stringColumn.addValue(value.asInstanceOf[String])
        }
        builder.setStringColumn(stringColumn)
      case _: Boolean =>
        val boolColumn = BoolColumn.newBuilder
        column foreach { (value: Any) =>
          boolColumn.addValue(value.asInstanceOf[Boolean])
        }
        builder.setBoolColumn(boolColumn)
      case _ =>
        throw new RuntimeException("Unexpectecd value " + column.head)
    }
    builder.build
  }

  /**
   * colRelation is column-major: each inner list becomes one protobuf column of the literal, in
   * order.
   */
  def colsToProto(sig: BaseSignature, colRelation: List[List[Any]]): MeasureExpr = {
    MeasureExpr.newBuilder
      .setKind(MeasureExpr.Kind.LITERAL)
      .setLiteral(LiteralExpr.newBuilder
        .setSignature(sig)
        .addAllColumn(colRelation.map(colToProto)))
      .build
  }

  /**
   * Binds a named parameter to the literal data and also returns a PARAM expression referring to
   * the same parameter. The caller puts the binding in the request's relations and uses the
   * reference as an input.
   */
  def buildParamBoundData(paramName: String, sig: BaseSignature, columns: List[List[Any]]):
  (RelationBinding, MeasureExpr) = {
    val param = ParamExpr.newBuilder.setName(paramName).setSignature(sig)
    val dataBind = RelationBinding.newBuilder.setParam(param).setExpr(colsToProto(sig, columns)).build
    val dataRef = MeasureExpr.newBuilder
      .setKind(MeasureExpr.Kind.PARAM)
      .setParam(param)
      .build
    (dataBind, dataRef)
  }

  def buildParamUpdateRequest(paramName: String, update: Update, sig: Surface.BaseSignature,
                              data: List[List[Any]]): (RelationBinding, UpdateRequest) = {
    // The update and the signature are converted from the surface form before building the binding
    // and request.
    val updateExpr = convert(update)
    val (dataBind, dataRef) = buildParamBoundData(paramName, convert(sig), data)
    val updateRq = UpdateRequest.newBuilder.setExpr(updateExpr).setInput(dataRef).build
    (dataBind, updateRq)
  }

  /**
   * All sequences are appended in the given order. Only queries is required; the others default to
   * empty.
   */
  def buildRequest(queries: Seq[QueryRequest],
                   relations: Seq[RelationBinding] = Seq(),
                   updates: Seq[UpdateRequest] = Seq(),
                   locks: Seq[MetricLock] = Seq()): Request = {
    val request = Request.newBuilder
    request.addAllQueryRequest(queries)
    request.addAllRelation(relations)
    request.addAllUpdateRequest(updates)
    request.addAllMetricLock(locks)
    request.build
  }

  /**
   * Each query pairs its literal parameters with its text. The parameters of all queries are
   * flattened ahead of litParams, and the queries are sent without a key order.
   */
  def multiUpdate(updates:
                  Seq[(String, String, Option[T], Kind.T, Seq[Transform], Any)],
                  queries: Seq[(Seq[(String, Any)], String)] = Seq(),
                  editLocks: Seq[(String, String)] = Seq(),
                  fixedLocks: Seq[(String, String)] = Seq(),
                  expectError: Boolean = false,
                  litParams: Seq[(String, Any)] = Seq(),
                  exprParams: Seq[(String, Surface.Intersection, Types.ValueType, String)]
                    = Seq()): Response = {

    // Splits the pairs into the parameter lists and the query strings.
    val (params, actualQueries) = queries unzip

    multiUpdateB(updates, actualQueries.map((None, _)),
      editLocks, fixedLocks, expectError, params.flatten++litParams, exprParams)
  }

  /**
   * Batch updates, enabling query introspection.
   */
  def multiUpdateB(
    updates: Seq[(String, String, Option[T], Kind.T, Seq[Transform], Any)],
    queries: Seq[(Option[KeyOrder], String)] = Seq(),
    editLocks: Seq[(String, String)] = Seq(),
    fixedLocks: Seq[(String, String)] = Seq(),
    expectError: Boolean = false,
    litParams: Seq[(String, Any)] = Seq(),
    exprParams: Seq[(String, Surface.Intersection, Types.ValueType, String)] = Seq())
    : Response = {
    // TODO: allow for multiple relation bindings
    val (updateBindings, updateRequests) = (for (((metric, interText, optType, kind,
                                                   trans, input: Any), idx) <- updates.zipWithIndex)
    yield {
      // Each update tuple holds metric, intersection text, optional value type, update kind,
      // transforms and input. The intersection is parsed against env, and a parse failure fails
      // the test with the parser's errors.
      ParseUtil.parseCubiQLIntersection(interText)(
        PreModel_to_IdentState(Model_to_PreModel(Environment_to_Model(env)))) match {
        case ParseUtil.Success(inter) =>
          val sigBuilder = BaseSignature.newBuilder.setIntersection(inter)
          // map is used for its side effect: when a type is present, it is set on the signature
          // builder as a SINGLETON value type.
          optType.map((typ: T) =>
            sigBuilder.setType(ValueType.newBuilder
              .setKind(ValueType.Kind.SINGLETON)
              .setType(com.dalbelix.bloxweb.measure.semantic
                .ProtobufConversion.convert(typ))))
          val sig = sigBuilder.build
          val exprBuilder = UpdateExpr.newBuilder
            .setTarget(UpdateExpr.Target.newBuilder.setMetric(metric))
          exprBuilder.setKind(convert(kind))
          exprBuilder.addAllTransform(trans.map(convert(_)))

          val reqBuilder = UpdateRequest.newBuilder.setExpr(exprBuilder)

          val (updBinding, updInput) = input match {
            // A String input is parsed as an expression and needs no relation binding.
            case(expr: String) =>
              (None, ParseUtil.parseExprString(expr,
                  "Parse error in expression")(
                  PreModel_to_IdentState(Model_to_PreModel(Environment_to_Model(env)))))
            // Row-major data is transposed into the column-major layout colsToProto expects, e.g.
            // [[1,"a"],[2,"b"]] becomes [[1,2],["a","b"]]. The parameter name includes the
            // update's index, so each update gets its own binding.
            case(rows: List[List[Any]]) => {
              val (inputBind, inputRef) = buildParamBoundData(s"update_${idx}_input", sig, rows.transpose)
              (Some(inputBind), inputRef)
            }
          }
          val updRequest = reqBuilder.setInput(updInput).build
          (updBinding, updRequest)
        case fail@ ParseUtil.Failure(_) =>
          Assert.fail(fail.errors.mkString("\n"))
          // not reached: Assert.fail throws
          throw new RuntimeException("Type placeholder")
      }
    }).unzip

    // A key order, when given, adds key requests to the query; the query text is sent as a string
    // measure.
    val queryRequests = for ((optKeyOrder, queryExpr) <- queries) yield {
        val queryBuilder = QueryRequest.newBuilder
        optKeyOrder.foreach((keyOrder) =>
          queryBuilder.addAllKey(com.dalbelix.bloxweb.measure.semantic
            .ProtobufConversion.createKeyRequests(keyOrder)))
        queryBuilder
          .addMeasure(MeasureExpr.newBuilder.setStr(queryExpr))
          .build
    }

    // Edit locks come first and are marked convertible; fixed locks follow and are not.
    val locks = (for ((ls, convertible) <- Seq((editLocks, true), (fixedLocks, false));
                      (name, expr) <- ls) yield {
      MetricLock.newBuilder
        .setMetric(name)
        .setExpr(MeasureExpr.newBuilder.setStr(expr)) // TODO: non-string cubiql
        .setConvertible(convertible)
        .build
    })

    // Each literal parameter is bound as a scalar: an empty intersection with a singleton type
    // inferred from the value.
    val litBindings = for ((name, value) <- litParams) yield {
        val pConst: Constant = anyToConst(value)
        val ltr = cubiql.Helper.constAsLiteral(pConst)
        RelationBinding.newBuilder
          .setParam(ParamExpr.newBuilder
            .setName(name)
            .setSignature(BaseSignature.newBuilder
              .setIntersection(Intersection.newBuilder)
              .setType(ValueType.newBuilder
                .setKind(ValueType.Kind.SINGLETON)
                .setType(anyToType(value)))))
          .setExpr(ltr)
          .build
    }

    // TODO: allow type annotation
    val exprBindings = for ((name, inter, typ, value) <- exprParams) yield {
        // The converted type is optional, and it is set on the signature only when present.
        val sig = BaseSignature.newBuilder.setIntersection(convert(inter))
        convert(typ).map(sig.setType(_))
        RelationBinding.newBuilder
          .setParam(ParamExpr.newBuilder.setName(name).setSignature(sig))
          .setExpr(MeasureExpr.newBuilder.setStr(value))
          .build
    }

    // Relations are ordered as update input bindings, then expression bindings, then literal
    // bindings; updates without data bindings contribute nothing.
    val request = buildRequest(
      queryRequests, (updateBindings.flatten)++exprBindings++litBindings,
      updateRequests, locks)
    val result = call(request)
    // With expectError the reply is returned unchecked so the caller can inspect its problems.
    if (!expectError) {
      assertNoException(result)
    }
    result
  }

  /**
    * Converts a list of metrics and string representations of their intersections
    *   into a list of MetricInters (for use in making editability requests)
    */
  def convertMetricInter(metricInter: Seq[(String,String)]): Seq[MetricInter] =
    // Each intersection text is parsed against env; a parse failure fails the test with the
    // parser's errors.
    for ((metricName, interText) <- metricInter) yield {
      ParseUtil.parseCubiQLIntersection(interText)(
        PreModel_to_IdentState(Model_to_PreModel(Environment_to_Model(env)))) match {
        case ParseUtil.Success(inter) =>
          val minter = MetricInter.newBuilder
            .setMetric(metricName)
            .setInter(inter)
            .build
          minter
        case fail@ParseUtil.Failure(_) =>
          Assert.fail(fail.errors.mkString("\n"))
          throw new RuntimeException("Type placeholder")
      }
    }

  /**
   * Sends one editability request listing the edited and visible metric intersections, and fails
   * on any ERROR problem.
   */
  def checkEditable(edited: Seq[(String,String)],
                    visible: Seq[(String,String)]): Response = {
    implicit val ids = IdentState.fromModel(env.model)
    val editableRequest = EditabilityRequest.newBuilder
    editableRequest.addAllEdited(convertMetricInter(edited))
    editableRequest.addAllVisible(convertMetricInter(visible))

    val result = call(Request.newBuilder.setEditabilityRequest(editableRequest).build)
    assertNoException(result)
    result
  }

  def enableAdmin() {
    import com.dalbelix.connect.ConnectBlox
    import com.dalbelix.connect.BloxCommand.Command
    import com.dalbelix.connect.BloxCommand.UpdatePredicate
    import com.dalbelix.connect.BloxCommand.PredicateName
    import com.dalbelix.connect.BloxCommand.GlobalPredicateName
    import com.dalbelix.connect.BloxCommand.Relation
    import com.dalbelix.connect.BloxCommand.Column
    import com.dalbelix.connect.BloxCommand.StringColumn

    // Upserts the single string "enabled" into the measure:admin:allowed predicate.
    val command: Command = Command.newBuilder
      .setUpdatePredicate(UpdatePredicate.newBuilder
        .setPredicate(PredicateName.newBuilder
          .setGlobalName(GlobalPredicateName.newBuilder
            .setQualifiedName("measure:admin:allowed")))
        .setRelation(Relation.newBuilder
          .addColumn(Column.newBuilder
            .setStringColumn(StringColumn.newBuilder
              .addValues("enabled"))))
        .setDelta(com.dalbelix.connect.BloxCommand.DeltaModifier.UPSERT))
      .build
    // The command runs as a transaction directly on the workspace rather than through the measure
    // client; optWorkspace.get throws if no workspace is set.
    val trans: ConnectBlox.Request.Builder = ConnectBloxUtils.buildTransaction(optWorkspace.get, Array(command))
    ConnectBloxUtils.call(trans.build)
  }

  /**
   * Sends a RESTART admin request and returns the reply without asserting on its problems.
   */
  def restartService(): Response = {
    call(Request.newBuilder
      .setAdminRequest(AdminRequest.newBuilder
        .setKind(AdminRequest.Kind.RESTART))
      .build)
  }

  /**
   * Sends a CLEAR_CACHED_LOGIC admin request and returns the reply unchecked.
   */
  def clearCache(): Response = {
    call(Request.newBuilder
      .setAdminRequest(AdminRequest.newBuilder
        .setKind(AdminRequest.Kind.CLEAR_CACHED_LOGIC))
      .build)
  }

  /**
   * Delegates to QueryUtil with no cancellation; an empty queryText is the default.
   */
  def protobufUpdate(updateText: String, queryText: String=""): Either[String,String] =
    QueryUtil.protobufUpdate(client, updateText, queryText, None)

  /**
   * Wraps a single named parameter into a one-element sequence.
   */
  def protobufQuery(text: String, param: (String, String)): Either[String,String] =
    QueryUtil.protobufQuery(client, text, None, Seq(param))

  def protobufQuery(text: String, params: Seq[(String, String)])
  : Either[String, String] =
    QueryUtil.protobufQuery(client, text, None, params)

  /** Executes the query with the given separator.
    */
  def protobufQuery(text: String, sep: String = "|"): Either[String,String] =
    QueryUtil.protobufQuery(client, text, None, Seq(), sep)

  /**
   * Passes the optional Int through as the cancellation setting, with no parameters.
   */
  def protobufQuery(text: String, optCancel: Option[Int]): Either[String,String] =
    QueryUtil.protobufQuery(client, text, optCancel, Seq())

}
