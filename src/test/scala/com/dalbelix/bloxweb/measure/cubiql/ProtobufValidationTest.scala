/*
 * JUnit tests that parse protobuf text-format snippets into MeasureProtocol messages, run
 * ProtobufValidation on them and check how many Problems come back. Each test hands a
 * stripMargin'd snippet to a per-type assertion. That assertion passes a parse function and a
 * validate function to a generic helper, which merges the text into a fresh builder, builds the
 * message, validates it and compares the resulting Problem set with what the test expects.
 * Malformed text and unset required fields fail the test before validation runs. Expected issues
 * are matched by count only; their text appears just in failure reports.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.bloxweb.measure.MeasureProtocol._
import com.dalbelix.bloxweb.measure.Problem
import com.google.protobuf.GeneratedMessage
import com.google.protobuf.TextFormat
import com.google.protobuf.TextFormat.ParseException
import com.google.protobuf.UninitializedMessageException
import org.junit.Test
import org.junit.Assert._

/**
 * Test/example cases for the validation of measure protocol messages. In
 * organizing these tests, a method and prototext style was followed that
 * roughly corresponds to code in the prototext format that one would write
 * when in-lining these protobuf messages in Java code.
 *
 * - Each individual test method cuts to the nesting level of the method being
 *   tested, and removes prototext lines that are not mapped to the piece of
 *   the protobuf hierarchy being tested. Where a test nests deeper, the piece
 *   being tested is marked with a "# piece under test" comment.
 */
class ProtobufValidationTest {

  /**
   * Parses the .prototext format into the given builder, and builds a message
   * of a desired generated protobuf type, M.
   */
  def parse_xxx
    [M <: GeneratedMessage, B <: GeneratedMessage.Builder[B]]
    (builder : B, prototext : String)
  : M = {
    // Merges the text into the caller's builder and then builds it. A failure in either step ends
    // the test with a message marked as a test bug, which keeps bad snippets apart from validation
    // results. The builder should be fresh, because merge adds to whatever it already holds; every
    // parse_ method below passes a new one on each call.
    try {
      // TextFormat.merge accepts '#' comments and an optional colon before a message block. The
      // snippets rely on both.
      TextFormat.merge(prototext, builder)
    } catch {
      // JUnit's fail throws an AssertionError, so this case never returns normally and nothing
      // after it runs on bad text.
      case t:ParseException =>
        fail(s"TEST BUG (protobuf parser encountered malformed input text) - ${t.getMessage}")
    }
    // The try expression's static type is the common supertype of the built message and fail's
    // Unit result. That is why the value is cast to M at the end instead of being typed as M here.
    val message = try {
      // build throws UninitializedMessageException when a required field declared in the proto is
      // unset, including in nested messages. Such gaps are therefore caught here, before domain
      // validation sees the message.
      builder.build
    } catch {
      case t:UninitializedMessageException =>
        fail(s"TEST BUG (protobuf parser detected violation of a syntactic constraint) - ${t.getMessage}")
    }
    // The cast is unchecked because M is erased. If a builder is paired with the wrong M, nothing
    // fails here; a ClassCastException appears only where the caller uses the result as M.
    message.asInstanceOf[M]
  }

  /**
   * Asserts that the validation of a parsed protobuf message produces no
   *  validation issues.
   */
  def assertValid_xxx
    [M <: GeneratedMessage]
    (parse : String => M, validate : M => Set[Problem], prototext : String)
  : Unit = {
    // Any returned Problem fails the test, warnings included, because only the set's size is
    // tested. The failure message numbers each problem; for example, a single warning is shown as
    // ' [1] (warning) ' followed by its message.
    val proto = parse(prototext)
    val problems = validate(proto)
    if (problems.size != 0) {
      val summary = s"Unexpected validation problems:\n${numberedProblems(problems)}"
      fail(summary)
    } // if
  }

  /**
   * Asserts that the validation of a given parsed protobuf message produces
   * as many validation problems as there are expected issues.
   */
  def assertInvalid_xxx
    [M <: GeneratedMessage]
    (parse: String => M, validate: M => Set[Problem], prototext : String, expectedIssues : String*)
  : Unit = {
    // Passes exactly when the number of problems equals the number of expected-issue strings. The
    // strings are never compared with problem messages, so a test expecting one label passes on
    // any single problem. Warnings count like errors. With no expected issues, this behaves like
    // assertValid_xxx.
    val proto = parse(prototext)
    val problems = validate(proto)
    if (problems.size != expectedIssues.size) {
      // The report lists the expected labels first, then either says that none were found or
      // numbers the actual ones. For example, expecting 2 and getting 1 gives 'Expected 2
      // problems:', both labels, then 'However, encountered these 1 problems:' and the one
      // problem.
      val summary =
          s"\nExpected ${expectedIssues.size} problems:\n" +
          numbered(expectedIssues:_*) +
          (problems.size match {
            case 0 => "\nHowever, encountered none."
            case n => s"\nHowever, encountered these $n problems:\n${numberedProblems(problems)}"
          })
      fail(summary)
    } // if
  }

  /**
   * Always fails, reporting both the expected list of issues and the
   * detected problems for convenience.
   */
  def assertReveal_xxx
    [M <: GeneratedMessage]
    (parse: String => M, validate: M => Set[Problem], prototext : String, expectedIssues : String*)
  : Unit = {
    // Always fails, whatever the validation returns. A test under construction can thus show its
    // expected labels beside the real problems and the parsed message in one report; once the
    // labels settle, the call is switched back to assertInvalid_.
    val protoMessage = parse(prototext)
    // The descriptor supplies the message's type name, which heads the dump of the message in the
    // report.
    val messageName = protoMessage.getDescriptorForType.getName
    val problems = validate(protoMessage)
    val summary =
      (expectedIssues.size match {
        case 0 => "\nExpected no problems."
        case n => s"\nExpected $n problems:\n${numbered(expectedIssues:_*)}"
      }) +
      (problems.size match {
        case 0 => "\nEncountered no problems."
        case n => s"\nEncountered these $n problems:\n${numberedProblems(problems)}"
      })
    // Concatenating protoMessage uses its toString, which for generated messages is the text
    // format. The dump therefore reads like the snippet that produced it.
    fail(
      "\n" + "ASSERT-REVEAL" +
      summary + "\n" +
      "Parsed protobuf message:" + "\n" +
      messageName + " [\n" +
      protoMessage +
      "]"
    )
  }
  /**
   * Numbers strings from 1, one per line, each with a leading space. For example, ("a", "b") gives
   * ' [1] a' and ' [2] b' joined by a newline, and no strings give an empty string.
   */
  def numbered(strings : String*) : String = {
    strings.zipWithIndex.map { case (str,i) => s" [${i+1}] $str"}.mkString("\n")
  }
  /**
   * Renders a Problem set as a numbered list, with '(warning) ' before warnings and other
   * severities left bare. Mapping a Set yields a Set, so two problems with identical rendered text
   * become one line. Numbering follows the set's iteration order, not the order in which the
   * problems were found.
   */
  def numberedProblems(problems : Set[Problem]) : String = {
    numbered(
      problems.map{ p =>
          p.severity match {
          case Problem.Warning => "(warning) " + p.message
          case _               => p.message
        }
      }.toSeq : _*
    )
  }

  /**
   * The following family of methods parse textual protobuf representation
   * into their corresponding generated protobuf classes, and validate
   * the resulting protobuf objects as a whole.
   *
   * For each protobuf message type M, there are the following methods here:
   * - parse_M        - a method that parses a text and checks for syntactic
   *                    constraint violations.
   * - validate_M     - a method that performs (additional, domain) validation
   *                    of a message that has already been parsed.
   * - assertValid_M  - asserts that there are no validation errors
   * - assertInvalid_M - assert that there are as many validation errors as
   *                     the given list of issues. If you wish to
   *                     temporarily signal a test that is "under construction"
   *                     use assertReveal_M instead. Flip back to assertInvalid_M
   *                     when done.
   * - assertReveal_M - a temporary variant of assertInvalid_M that always
   *                     fails, and disgorges the list of validation issues
   *                     formatted as strings.
   *
   */

  // -----------------------------------------------------------------------
  //
  //   MeasureExpr
  //
  // -----------------------------------------------------------------------
  def parse_MeasureExpr(prototext : String) : MeasureExpr = {
    // Binds the generic parser to MeasureExpr with a new builder per call, so no fields carry over
    // between tests.
    parse_xxx[MeasureExpr, MeasureExpr.Builder](MeasureExpr.newBuilder, prototext)
  }
  /**
   * Delegates whole-message domain checks to ProtobufValidation. The returned set drives the count
   * comparisons in the assert helpers.
   */
  def validate_MeasureExpr(e : MeasureExpr) : Set[Problem] = {
    ProtobufValidation.validate(e)
  }
  /**
   * Passing parse_MeasureExpr and validate_MeasureExpr as function values lets assertValid_xxx
   * infer M as MeasureExpr.
   */
  def assertValid_MeasureExpr(prototext : String) = {
    assertValid_xxx(parse_MeasureExpr, validate_MeasureExpr, prototext)
  }
  /**
   * The varargs are spread again with :_* so the generic helper receives the same sequence of
   * expected issues.
   */
  def assertInvalid_MeasureExpr(prototext : String, expectedIssues : String*) = {
    assertInvalid_xxx(parse_MeasureExpr,
                      validate_MeasureExpr,
                      prototext, expectedIssues:_*)
  }
  /**
   * Diagnostic variant that always fails with the combined report built in assertReveal_xxx.
   */
  def assertReveal_MeasureExpr(prototext : String, expectedIssues : String*) = {
    assertReveal_xxx(parse_MeasureExpr, validate_MeasureExpr, prototext, expectedIssues:_*)
  }
  /**
   * Calls assertReveal_MeasureExpr with unchanged arguments, so it fails whatever the validation
   * outcome.
   */
  def assertRevealValid_MeasureExpr(prototext : String, expectedIssues : String*) = {
    assertReveal_MeasureExpr(prototext, expectedIssues:_*)
  }
  /**
   * Same body as the Valid variant above; it also always fails.
   */
  def assertRevealInvalid_MeasureExpr(prototext : String, expectedIssues : String*) = {
    assertReveal_MeasureExpr(prototext, expectedIssues:_*)
  }

  // -----------------------------------------------------------------------
  //
  //   MeasureModel
  //
  // -----------------------------------------------------------------------
  def parse_MeasureModel(prototext : String) : MeasureModel = {
    // Binds the generic parser to MeasureModel with a new builder on each call.
    parse_xxx[MeasureModel, MeasureModel.Builder](MeasureModel.newBuilder, prototext)
  }
  def validate_MeasureModel(e : MeasureModel) : Set[Problem] = {
    // Whole-model validation. Every model test below supplies at least one dimension and one
    // metric block.
    ProtobufValidation.validate(e)
  }
  def assertValid_MeasureModel(prototext : String) = {
    // Requires zero problems for the parsed model.
    assertValid_xxx(parse_MeasureModel, validate_MeasureModel, prototext)
  }
  /**
   * Requires a problem count equal to the number of expected labels.
   */
  def assertInvalid_MeasureModel(prototext : String, expectedIssues : String*) = {
    assertInvalid_xxx(parse_MeasureModel,
                      validate_MeasureModel,
                      prototext, expectedIssues:_*)
  }
  /**
   * Always fails with the expected labels, actual problems and the parsed model in one report.
   */
  def assertReveal_MeasureModel(prototext : String, expectedIssues : String*) = {
    assertReveal_xxx(parse_MeasureModel, validate_MeasureModel, prototext, expectedIssues:_*)
  }
  /**
   * Calls the same reveal method as the Invalid variant below, so it always fails.
   */
  def assertRevealValid_MeasureModel(prototext : String, expectedIssues : String*) = {
    assertReveal_MeasureModel(prototext, expectedIssues:_*)
  }
  /**
   * Also delegates to assertReveal_MeasureModel and always fails.
   */
  def assertRevealInvalid_MeasureModel(prototext : String, expectedIssues : String*) = {
    assertReveal_MeasureModel(prototext, expectedIssues:_*)
  }

  // -----------------------------------------------------------------------
  //
  //   Request
  //
  // -----------------------------------------------------------------------
  def parse_Request(prototext : String) : Request = {
    // Binds the generic parser to Request with a new builder on each call.
    parse_xxx[Request, Request.Builder](Request.newBuilder, prototext)
  }
  def validate_Request(e : Request) : Set[Problem] = {
    // Whole-request validation, covering every sub-request present in the message.
    ProtobufValidation.validate(e)
  }
  def assertValid_Request(prototext : String) = {
    // Requires zero problems for the parsed request.
    assertValid_xxx(parse_Request, validate_Request, prototext)
  }
  /**
   * Requires as many problems as expected labels.
   */
  def assertInvalid_Request(prototext : String, expectedIssues : String*) = {
    assertInvalid_xxx(parse_Request,
                      validate_Request,
                      prototext, expectedIssues:_*)
  }
  /**
   * Always-failing diagnostic variant for requests.
   */
  def assertReveal_Request(prototext : String, expectedIssues : String*) = {
    assertReveal_xxx(parse_Request, validate_Request, prototext, expectedIssues:_*)
  }
  /**
   * Calls assertReveal_Request unchanged, so it always fails.
   */
  def assertRevealValid_Request(prototext : String, expectedIssues : String*) = {
    assertReveal_Request(prototext, expectedIssues:_*)
  }
  /**
   * Also calls assertReveal_Request and always fails.
   */
  def assertRevealInvalid_Request(prototext : String, expectedIssues : String*) = {
    assertReveal_Request(prototext, expectedIssues:_*)
  }

  /**
   * The intersection sets qualified_level, then variable, then qualified_level again. One problem
   * is expected, which the label calls clashing alternative fields.
   */
  @Test
  def testNO_Intersection_ClashingAlternatives() = assertInvalid_MeasureExpr("""
                                | kind: WIDEN
                                | widen {
                                |   expr { kind: METRIC  metric { name: "Dummy" } }
                                |   inter { # piece under test
                                |     qualified_level {
                                |       dimension: "Time"
                                |       level: "month"
                                |     }
                                |     variable: "MyIntersectionVariable"
                                |     qualified_level {
                                |       dimension: "Location"
                                |       level: "region"
                                |     }
                                |   }
                                | }
                              """.stripMargin,
    "Clashing alternative fields")

  /**
   * An inter block with no fields inside a WIDEN must produce no problems, so an empty
   * intersection is accepted.
   */
  @Test
  def testNO_Intersection_EmptyIsOk() = assertValid_MeasureExpr("""
                              | kind: WIDEN
                              | widen {
                              |   expr { kind: METRIC  metric { name: "Dummy" } }
                              |   inter { # piece under test
                              |   }
                              | }
                            """.stripMargin)

  /**
   * The kind says FILTER while only metric is set. Two problems are expected, one for each
   * direction of the mismatch: the filter field is absent and the metric field is present.
   */
  @Test
  def testNO_MeasureExpr_KindFieldMismatch() = assertInvalid_MeasureExpr("""
                                | kind: FILTER
                                | metric {
                                |   name: "Foo"
                                | }
                              """.stripMargin,
      "For a FILTER kind, a 'filter' field is expected",
      "For a FILTER kind, a 'metric' field is not expected")

  /**
   * A METRIC expression that also carries a filter field expects one problem. The nested filter
   * expression is itself well formed, so the count reflects only the extra field.
   */
  @Test
  def testNO_MeasureExpr_ExtraVariantField() = assertInvalid_MeasureExpr("""
                              | kind: METRIC
                              | metric {
                              |   name: "Sales"
                              | }
                              | filter {
                              |   expr {
                              |     kind: METRIC
                              |     metric {
                              |       name: "Sales2"
                              |     }
                              |   }
                              | }
                            """.stripMargin,
    "In a METRIC expression, there should be no 'filter' field.")

  /**
   * Both filter and op are set beside metric, yet one problem is still expected. Extra variant
   * fields in one expression are therefore reported together, not one problem per field.
   */
  @Test
  def testNO_MeasureExpr_ExtraVariantFields() = assertInvalid_MeasureExpr("""
                               | kind: METRIC
                               | metric {
                               |   name: "Sales"
                               | }
                               | filter {
                               |   expr {
                               |     kind: METRIC
                               |     metric {
                               |       name: "Sales2"
                               |     }
                               |   }
                               | }
                               | op {
                               |   op {
                               |     kind: NEGATE
                               |   }
                               | }
                             """.stripMargin,
    "In a METRIC expression, there should be no 'filter' or 'op' fields.")

  /**
   * The metric block appears twice. The test requires that this text both parses and validates
   * with no problems.
   */
  @Test
  def testNO_MeasureExpr_DuplicateVariantField() = assertValid_MeasureExpr("""
                              | kind: METRIC
                              | metric {
                              |   name: "Sales"
                              | }
                              | metric {
                              |   name: "Returns"
                              | }
                            """.stripMargin)

  /**
   * Baseline case: a METRIC kind with only its matching field validates with no problems.
   */
  @Test
  def testYES_MetricExpr() = assertValid_MeasureExpr("""
                              | kind: METRIC
                              | metric {
                              |   name: "Sales"
                              | }
                            """.stripMargin)

  /**
   * A FILTER body that has an expression but no comparison expects one problem.
   */
  @Test
  def testNO_FilterExpr_NoComparisons() = assertInvalid_MeasureExpr("""
                               | kind: FILTER
                               | filter {
                               |   expr {
                               |     kind: METRIC
                               |     metric {
                               |       name: "Sales"
                               |     }
                               |   }
                               | }
                             """.stripMargin,
    "A filter must have a comparison.")

  /**
   * A COMPOSITE with a kind but no sub-expressions expects one problem.
   */
  @Test
  def testNO_Composite_NoExprs() = assertInvalid_MeasureExpr("""
                                | kind: COMPOSITE
                                | composite {
                                |   kind: UNION
                                | }
                              """.stripMargin,
    "Missing sub-expressions in a composite")

  /**
   * The attribute field is present but empty, and one problem is expected. Being present is not
   * enough; the string must be non-empty.
   */
  @Test
  def testNO_AttributeExpr_EmptyStringField() = assertInvalid_MeasureExpr("""
                                | kind: ATTRIBUTE
                                | attribute {
                                |   qualified_level {
                                |     dimension: "Time"
                                |     level: "month"
                                |   }
                                |   attribute: ""
                                | }
                              """.stripMargin,
    "AttributeExpr must have a non-empty string in the attribute field.")

  /**
   * Neither attribute nor attr is set, so one problem is expected for the missing alternative.
   * This case is kept apart from the empty-string case above.
   */
  @Test
  def testNO_AttributeExpr_NoAlternatives() = assertInvalid_MeasureExpr("""
                                | kind: ATTRIBUTE
                                | attribute {
                                |   qualified_level {
                                |     dimension: "Time"
                                |     level: "month"
                                |   }
                                | }
                              """.stripMargin,
    "One of 'attribute' or 'attr' should have been present")

  /**
   * The CAST's type is NAMED without the named field, and one problem is expected. The wrapped
   * METRIC only fills the cast's other field.
   */
  @Test
  def testNO_Type_NAMEDwithoutName() = assertInvalid_MeasureExpr("""
                                | kind: CAST
                                | cast {
                                |   expr {
                                |     kind: METRIC
                                |     metric {
                                |       name: "Dummy"
                                |     }
                                |   }
                                |   type {   # piece under test
                                |     kind: NAMED
                                |   }
                                | }
                              """.stripMargin,
    "A NAMED type must have a 'named' field")

  /**
   * An INT type that carries a named field expects one problem. Its label reads like the NAMED
   * case, but only the count of one is checked.
   */
  @Test
  def testNO_Type_INTwithName() = assertInvalid_MeasureExpr("""
                                      | kind: CAST
                                      | cast {
                                      |   expr {
                                      |     kind: METRIC
                                      |     metric {
                                      |       name: "Dummy"
                                      |     }
                                      |   }
                                      |   type {   # piece under test
                                      |     kind: INT
                                      |     named: "ShouldNotBeNamed"
                                      |   }
                                      | }
                                    """.stripMargin,
    "A NAMED type must have a 'named' field")
  /**
   * An aggregation method built from a single composite entry (dimension plus primitive), instead
   * of a top-level primitive, validates cleanly.
   */
  @Test
  def testYES_AggExprMethod_OneComposite() = assertValid_MeasureExpr("""
                                | kind: AGGREGATION
                                | aggregation {
                                |   method {   # piece under test
                                |     composite {
                                |       dimension: "MyDim"
                                |       primitive: COUNT
                                |     }
                                |   }
                                |   expr {
                                |     kind: METRIC
                                |     metric { name: "Dummy" }
                                |   }
			                        	|   inter { }
                                | }
                              """.stripMargin)

  /**
   * Two composites on different dimensions with different primitives also validate, so composite
   * may repeat within one method.
   */
  @Test
  def testYES_AggExprMethod_TwoComposites() = assertValid_MeasureExpr("""
                                    | kind: AGGREGATION
                                    | aggregation {
                                    |   method {   # piece under test
                                    |     composite {
                                    |       dimension: "MyDim1"
                                    |       primitive: COUNT
                                    |     }
                                    |     composite {
                                    |       dimension: "MyDim2"
                                    |       primitive: MAX
                                    |     }
                                    |   }
                                    |   expr {
                                    |     kind: METRIC
                                    |     metric { name: "Dummy" }
                                    |   }
                                    |   inter { }
                                    | }
                                  """.stripMargin)

  /**
   * Same shape as the one-composite case, but the dimension string is empty, and exactly one
   * problem is expected.
   */
  @Test
  def testNO_AggExprMethodComposite_EmptyDimension() = assertInvalid_MeasureExpr("""
                                    | kind: AGGREGATION
                                    | aggregation {
                                    |   method {   # piece under test
                                    |     composite {
                                    |       dimension: ""
                                    |       primitive: COUNT
                                    |     }
                                    |   }
                                    |   expr {
                                    |     kind: METRIC
                                    |     metric { name: "Dummy" }
                                    |   }
                                    			                        	|   inter { }
                                    | }
                                  """.stripMargin,
    "Dimension in composite should not be an empty string")

  /**
   * An empty method block, with neither a primitive nor a composite, expects one problem.
   */
  @Test
  def testNO_AggExprMethod_MissingFields() = assertInvalid_MeasureExpr("""
                                    | kind: AGGREGATION
                                    | aggregation {
                                    |   method {   # piece under test
                                    |   }
                                    |   expr {
                                    |     kind: METRIC
                                    |     metric { name: "Dummy" }
                                    |   }
                                    |   inter { }
                                    | }
                                  """.stripMargin,
    "There should be fields in an aggregation's method")

  /**
   * Three groupings of kinds ALL, MAP and SLIDE validate cleanly, each using its own fields: label
   * and dimension; dimension, level and hierarchy; multi_dim_map. The negative grouping tests
   * below depart from these field sets.
   */
  @Test
  def testYES_AggExprGrouping() = assertValid_MeasureExpr("""
                              | kind: AGGREGATION
                              | aggregation {
                              |   method {
                              |     primitive: TOTAL
                              |   }
                              |   expr {
                              |     kind: METRIC
                              |     metric { name: "Sales" }
                              |   }
                              |   grouping {
                              |     kind: ALL
                              |     label: "Merchandise"
                              |     dimension: "Product"
                              |   }
                              |   grouping {
                              |     kind: MAP
                              |     dimension: "Product"
                              |     level: "Class"
                              |     hierarchy: "MyHierarchy"
                              |   }
                              |   grouping {
                              |     kind: SLIDE
                              |     multi_dim_map: "MySlide"
                              |   }
                              | }
                            """.stripMargin)

  /**
   * An ALL grouping that carries both hierarchy and level expects a single problem, even though
   * two fields are extraneous.
   */
  @Test
  def testNO_AggExprGrouping_ALLwithExtraneousFields() = assertInvalid_MeasureExpr("""
                                    | kind: AGGREGATION
                                    | aggregation {
                                    |   method {
                                    |     primitive: TOTAL
                                    |   }
                                    |   expr {
                                    |     kind: METRIC
                                    |     metric { name: "Dummy" }
                                    |   }
                                    |   grouping { # piece under test
                                    |     kind: ALL
                                    |     dimension: "Product"
                                    |     hierarchy: "ExtraneousHierarchy"
                                    |     level: "ExtraneousLevel"
                                    |   }
                                    | }
                                  """.stripMargin,
    "Two extraneous fields in an ALL grouping in AggExpr")

  /**
   * The labels treat a grouping's label and dimension as one namespace. Product is used by the
   * first ALL's dimension and the first MAP's label; Time is used by three groupings. Two problems
   * are expected, one per clashing name, not one per extra grouping.
   */
  @Test
  def testNO_AggExpr_Grouping_ClashingOnLabels() = assertInvalid_MeasureExpr("""
                                | kind: AGGREGATION
                                | aggregation {
                                |   method {
                                |     primitive: TOTAL
                                |   }
                                |   expr {
                                |     kind: METRIC
                                |     metric { name: "Dummy" }
                                |   }
                                |   grouping { kind: ALL   dimension: "Product" }
                                |   grouping { kind: MAP   label: "Product" level: "Category" }
                                |   grouping { kind: ALL   label: "Time" }
                                |   grouping { kind: MAP   label: "Time"  level: "Year" }
                                |   grouping { kind: MAP   label: "Time"  level: "Month" }
                                | }
                              """.stripMargin,
    "Two groupings clash on label/dimension Product",
    "Two groupings clash on label/dimension Time")

  /**
   * A grouping together with an inter expects one problem.
   */
  @Test
  def testNO_AggExpr_GroupingAndInter() = assertInvalid_MeasureExpr("""
                                      | kind: AGGREGATION
                                      | aggregation {
                                      |   method {
                                      |     primitive: TOTAL
                                      |   }
                                      |   expr {
                                      |     kind: METRIC
                                      |     metric { name: "Dummy" }
                                      |   }
                                      |   grouping { # piece under test
                                      |     kind: ALL
                                      |     dimension: "Product"
                                      |   }
                                      |   inter { }
                                      | }
                                    """.stripMargin,
    "AggExpr should not have both a grouping and an inter")

  /**
   * Neither grouping nor inter is present, and validation must report nothing.
   */
  @Test
  def testYES_AggExpr_NoGroupingNorInter() = assertValid_MeasureExpr("""
                                | kind: AGGREGATION
                                | aggregation {
                                |   method {
                                |     primitive: TOTAL
                                |   }
                                |   expr {
                                |     kind: METRIC
                                |     metric { name: "Dummy" }
                                |   }
                                | }
                              """.stripMargin)

  /**
   * An inter alone, even an empty one, validates. With the grouping-only and grouping-plus-inter
   * tests, this covers all four combinations of the two fields.
   */
  @Test
  def testYES_AggExpr_JustInter() = assertValid_MeasureExpr("""
                                    | kind: AGGREGATION
                                    | aggregation {
                                    |   method {
                                    |     primitive: TOTAL
                                    |   }
                                    |   expr {
                                    |     kind: METRIC
                                    |     metric { name: "Dummy" }
                                    |   }
                                    |   inter { }
                                    | }
                                  """.stripMargin)


  /**
   * A NAMED operator applied to two METRIC sub-expressions validates with no problems.
   */
  @Test
  def testYES_OpExpr_NamedOp() = assertValid_MeasureExpr("""
                                | kind: OP
                                | op {
                                |   op {
                                |     kind: NAMED
                                |     name: "MyOperation"
                                |   }
                                |   expr {
                                |     kind: METRIC
                                |     metric { name: "Dummy1" }
                                |   }
                                |   expr {
                                |     kind: METRIC
                                |     metric { name: "Dummy2" }
                                |   }
                                | }
                              """.stripMargin)

  /**
   * A DICE with an expression and is_disjunction but no dicers expects one problem.
   */
  @Test
  def testNO_DiceExpr_MissingDicers() = assertInvalid_MeasureExpr("""
                                | kind: DICE
                                | dice {
                                |   expr { kind: METRIC  metric { name: "Sales"} }
                                |   is_disjunction: false
                                | }
                              """.stripMargin,
    "There must be at least one dicer")

  /**
   * A RELABEL with no map entries validates, so an empty mapping is accepted.
   */
  @Test
  def testYES_RelabelExpr_EmptyMapping() = assertValid_MeasureExpr("""
                                | kind: RELABEL
                                | relabel {
                                |   expr { kind: METRIC  metric { name: "Dummy" } }
                                | }
                              """.stripMargin)

  /**
   * Distinct sources, each mapped once, validate.
   */
  @Test
  def testYES_RelabelExpr_NonEmptyMapping() = assertValid_MeasureExpr("""
                                | kind: RELABEL
                                | relabel {
                                |   expr { kind: METRIC  metric { name: "Dummy" } }
                                |   map { source: "src1"  target: "tgt1" }
                                |   map { source: "src2"  target: "tgt2" }
                                | }
                              """.stripMargin)

  /**
   * src2 is mapped to two targets, and one problem is expected for that source.
   */
  @Test
  def testNO_RelabelExpr_OneNonFunctionalMapping() = assertInvalid_MeasureExpr("""
                                | kind: RELABEL
                                | relabel {
                                |   expr { kind: METRIC  metric { name: "Dummy" } }
                                |   map { source: "src1"  target: "tgt1" }
                                |   map { source: "src2"  target: "tgt21" }
                                |   map { source: "src2"  target: "tgt22" }
                                | }
                              """.stripMargin,
    "Label 'src2' is mapped into more than one label")

  /**
   * src2 has two targets and src4 has three. Two problems are expected, one per offending source,
   * so src4's third mapping adds no further problem.
   */
  @Test
  def testNO_RelabelExpr_TwoNonFunctionalMappings() = assertInvalid_MeasureExpr("""
                                | kind: RELABEL
                                | relabel {
                                |   expr { kind: METRIC  metric { name: "Dummy" } }
                                |   map { source: "src1"  target: "tgt1" }
                                |   map { source: "src2"  target: "tgt21" }
                                |   map { source: "src2"  target: "tgt22" }
                                |   map { source: "src3"  target: "tgt3" }
                                |   map { source: "src4"  target: "tgt41" }
                                |   map { source: "src4"  target: "tgt42" }
                                |   map { source: "src4"  target: "tgt43" }
                                | }
                              """.stripMargin,
    "Label 'src2' is mapped into more than one label",
    "Label 'src4' is mapped into more than one label")

  /**
   * A TOP_SINGLETON literal with an empty intersection and no columns validates. The colon before
   * the literal block is accepted by the text format.
   */
  @Test
  def testYES_LiteralExpr_TopSingleton() = assertValid_MeasureExpr("""
                                      | kind: LITERAL
                                      | literal: {
                                      |   kind: TOP_SINGLETON
                                      |   signature {
                                      |     intersection { }
                                      |   }
                                      | }
                                    """.stripMargin)

  /**
   * The same kind with two data columns and a month-level signature expects one problem, for the
   * presence of columns.
   */
  @Test
  def testNO_LiteralExpr_TopSingletonWithColumns() = assertInvalid_MeasureExpr("""
                                      | kind: LITERAL
                                      | literal {
                                      |   kind: TOP_SINGLETON
                                      |   column { string_column { value: "Jan"  value: "Feb" } }
                                      |   column { int_column    { value: 31   value: 28 } }
                                      |   signature {
                                      |     intersection {
                                      |       qualified_level { dimension: "Time"  level: "Month" }
                                      |     }
                                      |     type {
                                      |       kind: SINGLETON
                                      |       type: { kind: INT }
                                      |     }
                                      |   }
                                      | }
                              """.stripMargin,
    "TOP_SINGLETON LiteralExpr should not contain columns")

  /**
   * The literal's kind is left unset. Two columns (months and ints) against one level plus a
   * singleton INT value type must validate cleanly, the same counts as the GENERAL tests below.
   */
  @Test
  def testYES_LiteralExpr_GeneralByDefault() = assertValid_MeasureExpr("""
        | kind: LITERAL
        | literal {
        |   # 'kind' field not present
        |   column { string_column { value: "Jan"  value: "Feb" } }
        |   column { int_column    { value: 31   value: 28 } }
        |   signature {
        |     intersection {
        |       qualified_level { dimension: "Time"  level: "Month" }
        |     }
        |     type {
        |       kind: SINGLETON
        |       type: { kind: INT }
        |     }
        |   }
        | }
      """.stripMargin)

  /**
   * A GENERAL literal with a signature but no data columns validates. The test therefore requires
   * that zero columns is not flagged, even though the signature implies two.
   */
  @Test
  def testYES_LiteralExpr_GeneralNoColumnsOk() = assertValid_MeasureExpr("""
                                      | kind: LITERAL
                                      | literal {
                                      |   kind: GENERAL
                                      |   signature {
                                      |     intersection {
                                      |       qualified_level { dimension: "Time"  level: "Month" }
                                      |     }
                                      |     type {
                                      |       kind: SINGLETON
                                      |       type: { kind: INT }
                                      |     }
                                      |   }
                                      | }
                                    """.stripMargin)

  /**
   * The signature has two levels plus a value type, which is 3 columns, while only 2 data columns
   * are given. One problem is expected.
   */
  @Test
  def testNO_LiteralExpr_MismatchedColunNum_ValueBearing() = assertInvalid_MeasureExpr("""
        | kind: LITERAL
        | literal {
        |   kind: GENERAL
        |   column { string_column { value: "Jan"  value: "Feb" } }
        |   column { int_column    { value: 31   value: 28 } }
        |   signature {
        |     intersection {
        |       qualified_level { dimension: "Time"  level: "Month" }
        |       qualified_level { dimension: "Product"  level: "Category" }
        |     }
        |     type {
        |       kind: SINGLETON
        |       type: { kind: INT }
        |     }
        |   }
        | }
      """.stripMargin,
      "In value-bearing, 2 data columns vs 3 signature columns")

  /**
   * With no type, the signature is position-only and needs one column per level, 2 here, but 3
   * data columns are given. One problem is expected.
   */
  @Test
  def testNO_LiteralExpr_MismatchedColunNum_PositionOnly() = assertInvalid_MeasureExpr("""
        | kind: LITERAL
        | literal {
        |   kind: GENERAL
        |   column { string_column { value: "Jan"  value: "Feb" } }
        |   column { string_column { value: "Soaps"  value: "Soaps" } }
        |   column { int_column    { value: 31   value: 28 } }
        |   signature {
        |     intersection {
        |       qualified_level { dimension: "Time"  level: "Month" }
        |       qualified_level { dimension: "Product"  level: "Category" }
        |     }
        |   }
        | }
      """.stripMargin,
      "In position-only, 3 data columns vs 2 signature columns")

  /**
   * The column lengths are 2, 1 and 3. The count of 3 columns matches the value-bearing signature,
   * so the single expected problem is for the uneven lengths.
   */
  @Test
  def testNO_LiteralExpr_UnevenColumns() = assertInvalid_MeasureExpr("""
        | kind: LITERAL
        | literal {
        |   kind: GENERAL
        |   column { string_column { value: "Jan"  value: "Feb" } }
        |   column { string_column { value: "Soaps" } }
        |   column { int_column    { value: 31   value: 28  value: 31 } }
        |   signature {
        |     intersection {
        |       qualified_level { dimension: "Time"  level: "Month" }
        |       qualified_level { dimension: "Product"  level: "Category" }
        |     }
        |     type {
        |       kind: SINGLETON
        |       type: { kind: INT }
        |     }
        |   }
        | }
      """.stripMargin,
      "Columns of different lengths")

  /**
   * A PARAM with a name and a month-level singleton INT signature validates.
   */
  @Test
  def testYES_ParamExpr() = assertValid_MeasureExpr("""
                                | kind: PARAM
                                | param: {
                                |   name: "MyParam"
                                |   signature {
                                |     intersection { qualified_level {dimension: "Time"  level: "Month"} }
                                |     type {
                                |       kind: SINGLETON
                                |       type: { kind: INT }
                                |     }
                                |   }
                                | }
                              """.stripMargin)



  /**
   * An annotation with an unsupported name expects one problem, even though its values column is
   * well formed.
   */
  @Test
  def testNO_Expr_UnknownAnnotationName() = assertInvalid_MeasureExpr("""
                                | kind: METRIC
                                | metric { name: "DummyMetric" }
                                | annotation {
                                |   name: "<made-up-unsupported-annotation>"
                                |   values {
                                |     string_column {
                                |       value: "a"  value: "b"  value: "c"
                                |     }
                                |   }
                                | }
                              """.stripMargin,
    "Annotation with an unsupported name")

  /**
   * Identical to the previous test except that the annotation is named defaultValue, which must be
   * accepted.
   */
  @Test
  def testYES_Expr_Annotated() = assertValid_MeasureExpr("""
                              | kind: METRIC
                              | metric { name: "DummyMetric" }
                              | annotation {
                              |   name: "defaultValue"
                              |   values {
                              |     string_column {
                              |       value: "a"  value: "b"  value: "c"
                              |     }
                              |   }
                              | }
                            """.stripMargin)

  /**
   * A minimal METRIC expression that must validate, the same shape as testYES_MetricExpr.
   */
  @Test
  def testYES_() = assertValid_MeasureExpr("""
                                | kind: METRIC
                                | metric {  name: "DummyMetric" }
                              """.stripMargin)

  /**
   * Minimal model: one dimension with one typed level, and one metric backed by a predicate, with
   * a BASE signature over an empty intersection and MAX aggregation. Later model tests reuse this
   * dimension and metric so that only the marked piece differs.
   */
  @Test
  def testYES_MeasureModel_minimal() = assertValid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel" type: {kind: INT} }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        |
      """.stripMargin)

  /**
   * Two dimensions share the name MyDim even though their levels differ. One problem is expected.
   */
  @Test
  def testNO_MeasureModel_DimensionsDuplicateNames() = assertInvalid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel1"  type: {kind: INT} }
        | }
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel2"  type: {kind: INT} }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        |
      """.stripMargin,
      "Two same-named dimensions")

  /**
   * Within one dimension, two levels share the name MyLevel. One problem is expected, at the level
   * scope.
   */
  @Test
  def testNO_Dimension_LevelsDuplicateNames() = assertInvalid_MeasureModel("""
        | dimension { # piece under test
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        |   level: { name: "MyLevel"  type: {kind: INT} }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        |
      """.stripMargin,
      "Two same-named levels in a dimension")

  /**
   * top_level names a level that is neither MyLevel1 nor MyLevel22. One problem is expected.
   */
  @Test
  def testNO_Dimension_UndefinedTopLevel() = assertInvalid_MeasureModel("""
        | dimension { # piece under test
        |   name: "MyDim"
        |   level: { name: "MyLevel1"   type: {kind: INT} }
        |   level: { name: "MyLevel22"  type: {kind: INT} }
        |   top_level: "UndefinedLevel"
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        |
      """.stripMargin,
      "The top_level in a dimension is not among the defined levels")

  /**
   * A single hierarchy without default_hierarchy validates. Its path level HLevel1 is not among
   * the dimension's levels, and the test still requires no problems.
   */
  @Test
  def testYES_Dimension_OneHierarchyNoDefault() = assertValid_MeasureModel("""
        | dimension { # piece under test
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        |   hierarchy {
        |     name: "MyHierarchy"
        |     path { level: "HLevel1" }
        |   }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        |
      """.stripMargin)

  /**
   * Two hierarchies with no default_hierarchy expect one problem.
   */
  @Test
  def testNO_Dimension_TwoHierarchiesNoDefault() = assertInvalid_MeasureModel("""
        | dimension { # piece under test
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        |   hierarchy {
        |     name: "MyHierarchy1"
        |     path { level: "H1Level1" }
        |   }
        |   hierarchy {
        |     name: "MyHierarchy2"
        |     path { level: "H2Level1" }
        |   }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        |
      """.stripMargin,
      "No default hierarchy is designated")

  /**
   * The same two hierarchies, with default_hierarchy naming the first, validate.
   */
  @Test
  def testYES_Dimension_TwoHierarchiesWithDefault() = assertValid_MeasureModel("""
        | dimension { # piece under test
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        |   hierarchy {
        |     name: "MyHierarchy1"
        |     path { level: "H1Level1" }
        |   }
        |   hierarchy {
        |     name: "MyHierarchy2"
        |     path { level: "H2Level1" }
        |   }
        |   default_hierarchy: "MyHierarchy1"
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        |
      """.stripMargin)

  /**
   * default_hierarchy names neither defined hierarchy, and one problem is expected.
   */
  @Test
  def testNO_Dimension_UndefinedDefaultHierarchy() = assertInvalid_MeasureModel("""
        | dimension { # piece under test
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        |   hierarchy {
        |     name: "MyHierarchy1"
        |     path { level: "H1Level1" }
        |   }
        |   hierarchy {
        |     name: "MyHierarchy2"
        |     path { level: "H2Level1" }
        |   }
        |   default_hierarchy: "UndefinedHierarchy"
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        |
      """.stripMargin,
      "The default hierarchy is not among those defined")

  /**
   * A hierarchy with a name but no path entries expects one problem.
   */
  @Test
  def testNO_Hierarchy_MissingPath() = assertInvalid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        |   hierarchy: {             # piece under test
        |     name: "MyHierarchy"
        |   }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        |
      """.stripMargin,
      "Missing path in a hierarchy")

  /**
   * A hierarchy with one path level and no predicate validates.
   */
  @Test
  def testYes_Hierarchy_SingleLevel() = assertValid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        |   hierarchy: {                 # piece under test
        |     name: "MyHierarchy"
        |     path { level: "Level0" }
        |   }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        |
      """.stripMargin)

  /**
   * Adding a pred to that single path level produces one problem, which the label ties to topping
   * levels.
   */
  @Test
  def testNO_Hierarchy_SingleLevelWithMapping() = assertInvalid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        |   hierarchy: {                                     # piece under test
        |     name: "MyHierarchy"
        |     path { level: "Level0"  pred {name: "PredForLevel1"} }
        |   }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        |
      """.stripMargin,
      "Single path level does not look like a topping level")

  /**
   * The middle path level sets both map_pred and pred. Two problems are expected: a warning about
   * map_pred and one about having both. Warnings therefore count toward the total.
   */
  @Test
  def testNO_Hierarchy_PrefixLevelOverdefined() = assertInvalid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        |   hierarchy: {             # piece under test
        |     name: "MyHierarchy"
        |     path { level: "Level2"  pred {name: "PredForLevel2"} }
        |     path { level: "Level1"
        |            map_pred: "PredForLevel1"
        |            pred: { name: "PredForLevel1" }
        |     }
        |     path { level: "Level0" }
        |   }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        |
      """.stripMargin,
      "Warning that 'map_pred' is deprecated",
      "A path level in a hierarchy with both 'map_pred' and 'pred'")

  /**
   * An empty metric block expects exactly one problem, for the missing backing alternative. The
   * absent signature and agg_method must produce no further problems here.
   */
  @Test
  def testNO_Metric_MissingRequireds() = assertInvalid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel" type: {kind: INT} }
        | }
        | metric { }     # piece under test
      """.stripMargin,
      "No alternative for the backing implementation is present")

  /**
   * A predicate-backed metric without a signature expects one problem. The missing agg_method adds
   * none.
   */
  @Test
  def testNO_Metric_MissingSignatureWithPredicate() = assertInvalid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel" type: {kind: INT} }
        | }
        | metric {      # piece under test
        |   predicate { name: "MyPredicate" }
        | }
      """.stripMargin,
      "Missing signature in a Predicate-defined Metric")

  /**
   * The same block with expr in place of predicate validates, so an expr-backed metric may omit
   * its signature.
   */
  @Test
  def testYES_Metric_MissingSignatureWithExpr() = assertValid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel" type: {kind: INT} }
        | }
        | metric {      # piece under test
        |   expr {
        |     measure_expr: { str: "<CubiQL for some data>" }
        |   }
        | }
      """.stripMargin)

  /**
   * A predicate with name, stage, delta, volatile and update_pred all set validates.
   */
  @Test
  def testYES_Predicate_All() = assertValid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate {              # piece under test
        |     name: "MyPredicate"
        |     stage: "PREV"
        |     delta: "RETRACT"
        |     volatile: true
        |     update_pred: "MyUpdatePred"
        |   }
        |   agg_method { primitive: MAX }
        | }
        |
      """.stripMargin)

  /**
   * A dialogue-backed metric with a param, a response predicate and block text validates.
   */
  @Test
  def testYES_Dialogue_All() = assertValid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   dialogue {                      # piece under test
        |     param {
        |       name: "P1"
        |       signature { intersection: { } }
        |     }
        |     response_pred: "MyResponsePred"
        |     block: "<some computation ...>"
        |   }
        |   agg_method { primitive: MAX }
        | }
        |
      """.stripMargin)

  /**
   * An expr-backed metric that also gives an explicit signature and agg_method validates.
   */
  @Test
  def testYES_ExprMetric_All() = assertValid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   expr { measure_expr: { str: "<some CubiQL> "} }
        |   agg_method { primitive: MAX }
        | }
        |
      """.stripMargin)

  /**
   * A multi-dimensional level map with every field set validates beside the baseline model.
   */
  @Test
  def testYES_MultiDimensionalLevelMap_All() = assertValid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        | multi_dim_level_map {   # piece under test
        |   name: "MyMDLM"
        |   level_map_pred: "MyMDLMimplem"
        |   source_inter: { }
        |   target_label: "MyTgtLabel"
        |   target_level: "MyTgtLevel"
        | }
      """.stripMargin)

 /**
  * Two operators with different names validate, one with no domain and one with two domain types.
  * Their distinct names keep them clear of the name-plus-domain clash tested later.
  */
 @Test
 def testYES_OpDef_All() = assertValid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        | operator {  # piece under test
        |   name: "MyOpA"
        |   impl: "MyOpAimpl"
        |   range: { kind: FLOAT }
        | }
        | operator {  # piece under test
        |   name: "MyOpB"
        |   impl: "MyOpBimpl"
        |   domain: { kind: STRING }
        |   domain: { kind: NAMED  named: "MyType"}
        |   range: { kind: FLOAT }
        | }
      """.stripMargin)

 /**
  * A PRE-phase substitution validates; its replacement is a METRIC expression that embeds a full
  * metric definition.
  */
 @Test
 def testYES_ExprSubst_() = assertValid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        | subst {  # piece under test
        |   phase: PRE
        |   replacement_expr: { kind: METRIC
        |      metric: {
        |        metric: {
        |          signature { kind: BASE   base_signature { intersection {} } }
        |          predicate: {
        |            name: "MyPredicate"
        |          }
        |        }
        |      }
        |   }
        |   expr: { str: "<some CubiQL code>" }
        | }
      """.stripMargin)

 /**
  * An aggregation definition with a name and a COUNT method validates.
  */
 @Test
 def testYES_AggDef_() = assertValid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        | aggregation {  # piece under test
        |   name: "MyAggDef"
        |   method: { primitive: COUNT }
        | }
      """.stripMargin)

 /**
  * A spread definition with a name and an EVEN primitive validates.
  */
 @Test
 def testYES_SpreadDef_() = assertValid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        | spread {  # piece under test
        |   name: "MySpreadDef"
        |   spread: { primitive: EVEN }
        | }
      """.stripMargin)

 /**
  * An entity type definition backed by FLOAT validates.
  */
 @Test
 def testYES_TypeDef_() = assertValid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        | type {  # piece under test
        |   type: "MyEntityTypeDef"
        |   backing_type: { kind: FLOAT }
        | }
      """.stripMargin)

  // Both operators are named MyOp with domain FLOAT, STRING. Their different range and impl do not
  // set them apart, so one problem is expected.
  @Test
  def testNO_MeasureModel_ClashingOperators() = assertInvalid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
        | operator {
        |   name: "MyOp"
        |   domain: { kind: FLOAT}  domain { kind: STRING }
        |   range: { kind: NAMED  named: "MyType1" }
        |   impl: "MyImpl1"
        | }
        | operator {
        |   name: "MyOp"
        |   domain: { kind: FLOAT}  domain { kind: STRING }
        |   range: { kind: NAMED  named: "MyType2" }
        |   impl: "MyImpl2"
        | }
      """.stripMargin,
    "Operators declared in a model must have distinct name + domain combinations")

 /**
  * The baseline model with no expected issues. assertInvalid_xxx then requires zero problems, so
  * this acts as a valid-model check.
  */
 @Test
 def testNO_MeasureModel_() = assertInvalid_MeasureModel("""
        | dimension {
        |   name: "MyDim"
        |   level: { name: "MyLevel"  type: {kind: INT} }
        | }
        | metric {
        |   signature { kind: BASE   base_signature { intersection {} } }
        |   predicate { name: "MyPredicate" }
        |   agg_method { primitive: MAX }
        | }
      """.stripMargin)

  // A request with most top-level parts filled in validates. It has a relation binding a PARAM to
  // a GENERAL literal (three months and three floats for the month level plus FLOAT value), two
  // query requests mixing textual and structured measures, model and install requests, and metric
  // and dimension locks. The '#' lines keep update_request and inverse_group out of the parsed
  // text.
  @Test
  def testYES_Request_Most() = assertValid_Request("""
      | relation {  # RelationBinding
      |   param {     # ParamExpr
      |     name: "MyRelParam"
      |     signature {
      |       intersection { qualified_level {dimension: "Time"  level: "Month"} }
      |       type { kind: SINGLETON  type: { kind: FLOAT } }
      |     }
      |   }
      |   expr {
      |     kind: LITERAL
      |     literal {
      |       kind: GENERAL
      |       signature {
      |         intersection { qualified_level {dimension: "Time"  level: "Month"} }
      |         type {
      |           kind: SINGLETON
      |           type { kind: FLOAT }
      |         }
      |       }
      |       column { string_column { value: "Jan"  value: "Feb"  value: "Mar" }  }
      |       column { float_column  { value: 1.0    value: 2.0    value:  3.0 } }
      |     }
      |   }
      | }
      | query_request  {     # QueryRequest
      |   report_name: "MyReport"
      |   return_row_numbers: false
      |   key {
      |     qualified_level {dimension: "Time"  level: "Year"}
      |     attribute: "MyKeyRqAttribute"
      |   }
      |   measure: { str: "< CubiQL for Query1 >" }
      |   measure: { str: "< CubiQL for Query2 >" }
      | }
      | query_request  {     # QueryRequest
      |   report_name: "MyReport"
      |   measure: { str: "< CubiQL for Query1 >" }
      |   measure: { kind: METRIC  metric { name: "MyMetric2" } }
      |   measure: { str: "< CubiQL for Query3 >" }
      | }
      | model_request  {}
      | install_request {
      |   measure_expr: { str: "< CubiQL for Install Query1 >" }
      | }
      | # update_request { }
      | metric_lock {
      |   metric: "MyMetricToLock"
      |   expr: { str: "< CubiQL for metric positions to lock >" }
      |   convertible: false
      | }
      | dimension_lock {
      |   dimension: "Time"
      |   expr: { str: "< CubiQL for dimension positions to lock >" }
      | }
      | # inverse_group { } # *
    """.stripMargin)

  // The middle of three textual measures has an empty str, and one problem is expected.
  @Test
  def testNO_QueryRequest_EmptyTextualMeasureExpr() = assertInvalid_Request("""
      | query_request  {     # piece under test
      |   measure: { str: "< CubiQL for Query1 >" }
      |   measure: { str: "" }
      |   measure: { str: "< CubiQL for Query3 >" }
      | }
    """.stripMargin,
    "One of textual measure expressions is empty")

  // An admin_request alongside a model_request expects one problem.
  @Test
  def testNO_Request_AdminRequestNotAlone() = assertInvalid_Request("""
        | admin_request {
        |   kind: RESTART
        | }
        | model_request  {}
      """.stripMargin,
  "Admin request should come alone")

  // An empty inverse block has no metric, and one problem is expected.
  @Test
  def testNO_Request_InverseGroupWithNoMetric() = assertInvalid_Request("""
        | inverse {
        | }
        |      """.stripMargin,
    "An inverse group in a request must specify the metric to which it applies")

  // MyTargetMetric1 appears twice among three inverses, and one problem is expected for the
  // repeated target.
  @Test
  def testNO_InverseGroup_ClashingInverses() = assertInvalid_Request("""
        | inverse {   # InverseGroup
        |   metric: "MyMetricUnderUpdate"
        |   inverse { metric: "MyTargetMetric1"  expr: { str: "<CubiQL 1>" }}
        |   inverse { metric: "MyTargetMetric2"  expr: { str: "<CubiQL 2>" }}
        |   inverse { metric: "MyTargetMetric1"  expr: { str: "<CubiQL 3>" }}  # repetition
        | }
        |      """.stripMargin,
    "There should be only a single inverse for each target metric")

}
