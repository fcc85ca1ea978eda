/*
 * Checks that a MeasureExpr protobuf comes back unchanged after conversion to the cubiql form and
 * back again. parseMeasureExpr builds the input from protobuf text format and turns malformed text
 * or unset required fields into test failures. Each test converts with ProtobufConversion.convert
 * using an empty IdentState, converts back with the one-argument overload, and compares with
 * assertEquals. The two tests use the same literal and differ only in whether it carries an
 * annotation.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.bloxweb.measure.parser._
import org.junit._
import org.junit.Assert._

class MiscCubiqlTest {

  import com.google.protobuf.UninitializedMessageException
  import com.google.protobuf.TextFormat
  import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr

  /**
   * Merges the text into a fresh builder, then builds it; the two separate try blocks give a
   * syntax error and a missing required field different failure messages.
   */
  def parseMeasureExpr(prototext: String): MeasureExpr =
  {
    val builder = MeasureExpr.newBuilder

    try {
      // Parsing adds onto the empty builder, and syntax errors surface as
      // TextFormat.ParseException.
      TextFormat.merge(prototext, builder)
    } catch {
      case e: TextFormat.ParseException =>
        fail(s"TEST BUG (malformed protobuf text on input) - ${e.getMessage}")
    }

    try {
      // build throws UninitializedMessageException when a required field was never set by the
      // text.
      builder.build
    } catch {
      case e: UninitializedMessageException =>
        // fail always throws, so the ??? after it never runs; it only gives this branch type
        // Nothing so the try expression type-checks as MeasureExpr.
        fail(s"TEST BUG (protobuf constraint violated in text input) - ${e.getMessage}")
        ???
    }
  }

  /** Verifies that protobuf to cubiql to protobuf conversions
    * round-trips.
    */
  @Test
  def testProtoCubiqlProto_NoAnnotations(): Unit = {
    // A literal with two columns of two entries each plus a signature holding one qualified level
    // and a singleton INT type.
    val exprProto1 = parseMeasureExpr("""
        | kind: LITERAL
        | literal {
        |   column { string_column { value: "Jan"  value: "Feb" } }
        |   column { int_column    { value: 31   value: 28 } }
        |   signature {
        |     intersection {
        |       qualified_level { label: "String"  dimension: "String"  level: "String" }
        |     }
        |     type {
        |       kind: SINGLETON
        |       type: { kind: INT }
        |     }
        |   }
        | }
      """.stripMargin)

    val exprCubiql = ProtobufConversion.convert(exprProto1, IdentState.empty)
    val exprProto2 = ProtobufConversion.convert(exprCubiql)
    // Protobuf message equality compares every field, so any field dropped or changed by either
    // conversion fails the test.
    assertEquals(exprProto1, exprProto2)
  }

  /** Verifies that protobuf to cubiql to protobuf conversions
    * round-trips. WITH annotations.
    */
  @Test
  def testProtoCubiqlProto_WithAnnotations(): Unit = {
    // Same literal as the test above plus one annotation holding a single boolean value, so only
    // this test checks that annotations survive both conversions.
    val exprProto1 = parseMeasureExpr("""
        | kind: LITERAL
        | literal {
        |   column { string_column { value: "Jan"  value: "Feb" } }
        |   column { int_column    { value: 31   value: 28 } }
        |   signature {
        |     intersection {
        |       qualified_level { label: "String"  dimension: "String"  level: "String" }
        |     }
        |     type {
        |       kind: SINGLETON
        |       type: { kind: INT }
        |     }
        |   }
        | }
        | annotation: {
        |   name: "functional"
        |   values {
        |     bool_column {
        |       value: true
        |     }
        |   }
        | }
      """.stripMargin)

    val exprCubiql = ProtobufConversion.convert(exprProto1, IdentState.empty)
    val exprProto2 = ProtobufConversion.convert(exprCubiql)
    assertEquals(exprProto1, exprProto2)
  }
}
