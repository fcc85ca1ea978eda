/*
 * Smoke tests for the CubiQL query parser. Each test passes a query string to parseQuery, which
 * fails the test with the parser's messages on Failure. No test inspects the returned MeasureExpr,
 * so a test passes whenever its text parses. The tests are grouped by construct: names,
 * aggregations, slices, arithmetic, functions, dice, filter, parameters, scalar literals and data
 * literals.
 */
package com.dalbelix.bloxweb.measure.parser

import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr
import org.junit._
import org.junit.Assert._

class ParserTest {
  implicit val state = IdentState.empty

  /**
   * Unwraps the ParseUtil result; on Failure the input text and every message, one per line, go
   * into the failure text, and ??? only types the branch as Nothing, since fail throws first.
   */
  def parseQuery(text: String): MeasureExpr = {
    ParseUtil.parseCubiQLQueryExpr(text) match {
      case ParseUtil.Success(m) => m
      case ParseUtil.Failure(messages) =>
        fail("Failed to parse: " + text + "\n" + messages.mkString("\n"))
        ???
    }
  }
  
  // instances
  @Test
  def testBasicMetric: Unit = {
    // stripMargin removes leading whitespace up to the bar but keeps the surrounding newlines, so
    // "\n        | Sales\n      " becomes "\n Sales\n      " and the parser must accept that
    // padding.
    parseQuery(
      """
        | Sales
      """.stripMargin)
  }
  
  @Test
  def testBasicAttribute: Unit = {
    parseQuery(
      """
        | Product.sku.id
      """.stripMargin)
  }
  
  @Test
  def testQualifiedAttribute: Unit = {
    // Four dotted parts, one more than the attribute test above.
    parseQuery(
      """
        | Product.Brand.sku.id
      """.stripMargin)
  }
  
  @Test
  def testBasicTerm: Unit = {
    parseQuery(
      """
        | 100d
      """.stripMargin)
  }
  
  // aggregations
  @Test
  def testBasicAgg: Unit = {
    // Several "all" groupings follow "by" with no separator between them.
    parseQuery(
      """
        | total Sales by all Product all Location
      """.stripMargin)
  }
  
  @Test
  def testMapAgg: Unit = {
    // Mixes an "all" grouping with a "to" mapping onto a dotted name.
    parseQuery(
      """
        | total Sales by all Product to Location.region
      """.stripMargin)
  }

  @Test
  def testNestedAgg: Unit = {
    // A parenthesized aggregation used as the operand of another aggregation.
    parseQuery(
      """
        | total (count Sales by all Calendar) by all Product all Location
      """.stripMargin)
  }
  
  // slices
  @Test
  def testBasicIntersection1: Unit = {
    parseQuery(
      """
        | Sales & Returns
      """.stripMargin)
  }
  
  @Test
  def testBasicIntersection2: Unit = {
    // Same operands as the test above in swapped order.
    parseQuery(
      """
        | Returns & Sales
      """.stripMargin)
  }
  
  @Test
  def testBasicUnionIntersection: Unit = {
    // Mixes | and & without parentheses; only parsing is checked, not how the operators group.
    parseQuery(
      """
        | Foo | Bar & Baz
      """.stripMargin)
  }

  @Test
  def testBasicArith: Unit = {
    parseQuery(
      """
        | Sales - Returns
      """.stripMargin)
  }
  
  // operations
  @Test
  def testBasicOp: Unit = {
    parseQuery(
      """
        | to_lower("FOO")
      """.stripMargin)
  }

  // dice
  @Test
  def testBasicDice: Unit = {
    parseQuery(
      """
        | dice Sales by Returns
      """.stripMargin)
  }
  
  @Test
  def testConjDice: Unit = {
    parseQuery(
      """
        | dice Sales by Returns and Imported
      """.stripMargin)
  }
  
  @Test
  def testDisjDice: Unit = {
    parseQuery(
      """
        | dice Sales by Exported or Returns
      """.stripMargin)
  }
  
  // filter
  @Test
  def testBasicFilter: Unit = {
    // A comparison operator with only a right-hand operand forms the filter condition.
    parseQuery(
      """
        | filter Sales by != 50
      """.stripMargin)
  }
  
  @Test
  def testConjFilter: Unit = {
    // Joins two conditions with "and"; the f suffix marks a float literal.
    parseQuery(
      """
        | filter Sales by != 50 and > 100.0f
      """.stripMargin)
  }
  
  @Test
  def testDisjFilter: Unit = {
    parseQuery(
      """
        | filter Country by ~ ".*Canada.*" or ~ ".*Mexico.*"
      """.stripMargin)
  }

  // parameters
  @Test
  def testParamFilter: Unit = {
    // A parameter "name as type" in parentheses used as the filter's operand.
    parseQuery(
      """
        | filter Sales by != (val as int)
      """.stripMargin)
  }
  
  @Test
  def testTermParam: Unit = {
    parseQuery(
      """
        | val as int
      """.stripMargin)
  }
  
  @Test
  def testDelimitedQuery: Unit = {
    parseQuery(
      """
        | filter Sales by <= (max_sales as float)
      """.stripMargin)
  }
  
  @Test
  def testComplex: Unit = {
    // Combines nested dice, filter, function calls and arithmetic inside a multi-line aggregation.
    parseQuery(
      """
        |total
        |   (dice (ExtendedPrice * Discount) by
        |      (filter Discount by <= (string_to_decimal("0.08") + 0.01)) and
        |      (filter Discount by >= (string_to_decimal("0.08") - 0.01)) and
        |      (filter Quantity by < int_to_decimal(25))
        |   ) by all Order all Lineitem
      """.stripMargin)
  }

  // scalar literal
  @Test
  def testScalarInt: Unit = {
    // The bar sits at a different indent here; stripMargin strips any leading whitespace before
    // it, so the result is the same.
    parseQuery(
      """
      | 42
    """.stripMargin)
  }

  @Test
  def testScalarFloat: Unit = {
    parseQuery(
      """
        | 42.0f
      """.stripMargin)
  }

  @Test
  def testScalarDecimal: Unit = {
    parseQuery(
      """
        | 42.42
      """.stripMargin)
  }

  @Test
  def testScalarString: Unit = {
    parseQuery(
      """
        | "42-42-42"
      """.stripMargin)
  }

  @Test
  def testScalarBoolean: Unit = {
    parseQuery(
      """
        | true
      """.stripMargin)
  }

  @Test
  def testScalarFloatInExpr: Unit = {
    parseQuery(
      """
        | Sales + 1.11f
      """.stripMargin)
  }

  // positional data literal
  @Test
  def testLiteralPosOnly_Empty: Unit = {
    parseQuery(
      """
        | {} : {}
      """.stripMargin)
  }

  @Test
  def testLiteralPosOnly_TopSingleton: Unit = {
    parseQuery(
      """
        | {()} : {}
      """.stripMargin)
  }

  @Test
  def testLiteralPosOnly_AllScalarsSingleton: Unit = {
    // Five values in one tuple, paired by position with five signature entries in the same order,
    // for example 42.42f with the Float entry.
    parseQuery(
      """
        | {(42, 42.0, 42.42f, "42-42-42", false)}
        | : {Int:Int.Int, Decimal:Decimal.Decimal, Float:Float.Float, String:String.String, Boolean:Boolean.Boolean}
      """.stripMargin)
  }

  // value mapping data literal: single value
  @Test
  def testLiteralValued_ScalarDesugar: Unit = {
    // An empty key signature with "=> int" makes the one-element tuple a single value.
    parseQuery(
      """
        | { (42) } : {} => int
      """.stripMargin)
  }

  // value mapping data literal: multiple keys + value; row-oriented
  @Test
  def testLiteralValued_ByRow: Unit = {
    // Each row gives the two keys in signature order and then the value, so three rows hold three
    // values.
    parseQuery(
      """
        | { ("42", true, 42), ("43", false, 43), ("44", true, 44) }
        | : {String:String.String, Boolean:Boolean.Boolean} => int
      """.stripMargin)
  }

  // value mapping data literal: multiple keys + value; column-oriented
  @Test
  def testLiteralValued_ByColumn: Unit = {
    // Same data as the row test, given as three bracketed columns; the last column holds the
    // values.
    parseQuery(
      """
        | { ["42", "43", "44"], [true, false, true], [42, 43, 44] }
        | : {String:String.String, Boolean:Boolean.Boolean} => int
      """.stripMargin)
  }
}
