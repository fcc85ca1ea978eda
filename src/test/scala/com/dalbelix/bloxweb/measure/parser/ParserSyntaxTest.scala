/*
 * Tests the measure parser in three ways: printed forms must parse back to the same expression as
 * plain source, syntax errors must report their position, and a rule file must yield its rules in
 * order. parseQuery turns a parse failure into a test failure. withoutRegions strips source
 * positions so that two spellings of one query compare equal. assertSame parses both texts and
 * compares the results with their positions removed.
 */
package com.dalbelix.bloxweb.measure.parser

import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr
import com.google.protobuf.Descriptors.FieldDescriptor
import com.google.protobuf.Message
import org.junit._
import org.junit.Assert._

import scala.collection.JavaConversions._

class ParserSyntaxTest {

  /**
   * Declares Sales, Returns and Imported as metrics in the implicit identifier state that is in
   * scope for every parse below.
   */
  implicit val state = IdentState.empty.copy(metrics = Set("Sales", "Returns", "Imported"))

  def parseQuery(text: String): MeasureExpr =
    ParseUtil.parseCubiQLQueryExpr(text) match {
      case ParseUtil.Success(m) => m
      case ParseUtil.Failure(messages) =>
        // fail throws, so the ??? after it never runs; it only gives this branch type Nothing so
        // the match still types as MeasureExpr.
        fail("Failed to parse: " + text + "\n" + messages.mkString("\n"))
        ???
    }

  /** The message without its source regions, which differ between two spellings. */
  def withoutRegions(m: Message): Message = {
    val builder = m.toBuilder
    // getAllFields lists only set fields; reading from m while editing the separate builder keeps
    // the iteration unaffected.
    for ((field, value) <- m.getAllFields) {
      // Any field named region is cleared, whatever its type, and at every nesting depth.
      if (field.getName == "region")
        builder.clearField(field)
      else if (field.getJavaType == FieldDescriptor.JavaType.MESSAGE) {
        if (field.isRepeated)
          for (i <- 0 until m.getRepeatedFieldCount(field))
            builder.setRepeatedField(field, i,
              withoutRegions(m.getRepeatedField(field, i).asInstanceOf[Message]))
        else
          builder.setField(field, withoutRegions(value.asInstanceOf[Message]))
      }
    }
    builder.build
  }

  /** Text in the form Core.toString prints parses to the expression of the plain source. */
  def assertSame(printed: String, source: String): Unit =
    // The printed text is the failure message, so a failing case names itself.
    assertEquals(printed,
      withoutRegions(parseQuery(source)), withoutRegions(parseQuery(printed)))

  @Test
  def testCorePrintedFormsParseBack: Unit = {
    assertSame("total (Sales) by all Product all Location", "total Sales by all Product all Location")
    assertSame("count (Sales) by to Location.region", "count Sales by to Location.region")
    assertSame("dice (Sales) by (Returns) and (Imported)", "dice Sales by Returns and Imported")
    assertSame("filter (Sales) by (!= 50) or (> 100.0f)", "filter Sales by != 50 or > 100.0f")
    // ∩ and ∪ are the printed spellings of & and |.
    assertSame("(Sales) \u2229 (Returns)", "Sales & Returns")
    assertSame("(Sales) \u222a (Returns)", "Sales | Returns")
    assertSame("add(Sales, 1)", "Sales + 1")
    assertSame("multiply(Sales, subtract(Returns, 2))", "Sales * (Returns - 2)")
    assertSame("Sales @ { Product.sku, s: Location.store }", "Sales @ {Product.sku, s:Location.store}")
    assertSame("#Sales", "# Sales")
    assertSame("prev Sales", "prev (Sales)")
    assertSame("Sales \\ Returns", "(Sales) \\ (Returns)")
    assertSame("(Sales ++ Returns)", "Sales ++ Returns")
    assertSame("demote Product in Sales", "demote Product in (Sales)")
    assertSame("relabel a to b, c to d in Sales", "relabel a to b, c to d in (Sales)")
    assertSame("total (Sales) by all Product as int", "(total Sales by all Product) as int")
    assertSame("{(1, 2.5f), (3, 4.5f)} : { Product.sku } => float",
      "{ (1, 2.5f), (3, 4.5f) } : {Product.sku} => float")
  }

  @Test
  def testSyntaxErrorHasRowAndColumn: Unit = {
    // The ")" is the tenth character of the second line, so positions count from 1 for both row
    // and column.
    ParseUtil.parseCubiQLQueryExpr("total Sales\n  by all )") match {
      case ParseUtil.Failure(messages) =>
        assertTrue(messages.toString, messages.exists(_.contains("row 2, column 10")))
      case ParseUtil.Success(e) =>
        fail("Parsed " + e)
    }
  }

  @Test
  def testRuleFileWithTwoRules: Unit = {
    val text =
      """
        |rule first {
        |  formula Sales {
        |    Sales[s, d] = total[Returns[s, d]].
        |  }
        |}
        |
        |rule second {
        |  formula Profit {
        |    Profit[p] = Revenue[p] - Cost[p] where (p > 0 and not Closed(p)).
        |    Profit[p] = 0.5d.
        |  }
        |}
      """.stripMargin
    ParseUtil.parseMeasure(text) match {
      case ParseUtil.Success(rules) =>
        assertEquals(2, rules.size)
        assertEquals(List("first", "second"), rules.map(_.getName))
        assertEquals(2, rules(1).getFormula(0).getEquationCount)
        // The text opens with an empty line, so rule first sits on row 2 and rule second on row 8.
        assertEquals(8, rules(1).getRegion.getStart.getRow)
      case ParseUtil.Failure(messages) =>
        fail(messages.mkString("\n"))
    }
  }
}
