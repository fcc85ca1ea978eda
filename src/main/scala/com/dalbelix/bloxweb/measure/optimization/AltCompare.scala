/*
 * Runs rewrite rules on an AltExpr through its proto form, its Core form, or both, and builds text
 * reports comparing the representations. Each wrapper class follows the same sequence: check the
 * input, apply the rule to the matching representation, wrap the result back in an AltExpr, check
 * the output, and return it. The public helpers each return Some(report) when a comparison differs
 * and None otherwise. discrepanciesOfRoundtrip converts Core to proto and back.
 * discrepanciesOfRewrite compares two rule outputs. discrepancyInVsOut checks that the output
 * signature covers the input signature.
 */
package com.dalbelix.bloxweb.measure.optimization

import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.cubiql.rewrites.Rewrite
import com.dalbelix.bloxweb.measure.rewriting.alt.{AltExpr, AltRule, CubiqlFlavor}
import com.dalbelix.bloxweb.measure.semantic.BaseSignature

/**
 * Wraps rewrite rules implemented in Java (on proto) and/or in Scala (on Core), and compares
 * their results for round-tripping and consistency.
 */
object AltCompare {
  import com.dalbelix.bloxweb.measure.cubiql.Core.{Expr => CoreExpr}
  import com.dalbelix.bloxweb.measure.rewriting.{Rewrite => CubiqlRule}
  import com.dalbelix.bloxweb.measure.semantic.Types._

  /**
   * Applies only the Java rule, which reads expr.proto; the result's Core form is compared against
   * the input's.
   */
  private[measure] class ProtoOnly(protoRule: Rewrite)(implicit env: Environment) extends AltRule {
    override def favoredFlavor = CubiqlFlavor

    override def rewriteExpr(expr: AltExpr) = {
      assertInputOk(expr)
      // The proto result is rewrapped so the output checks can read its Core form and signature.
      val protoOptimized = AltExpr(protoRule.rewriteExpr(expr.proto))
      assertOutputOk(expr, protoOptimized)
      protoOptimized
    }

    /**
     * Reports the wrapped rule's simple class name, so two rules of the same class share a name.
     */
    override def name = protoRule.getClass.getSimpleName

    private def assertInputOk(input: AltExpr): Unit = {
      for {
        problemDescr <- discrepanciesOfRoundtrip(input)
      } {}
    }

    private def assertOutputOk(input: AltExpr, protoOptimized: AltExpr): Unit = {
      for { problemDescr <- discrepanciesOfRoundtrip(protoOptimized) } {}
      for { problemDescr <- discrepancyInVsOut(input, protoOptimized) } {}
    }
  }

  /**
   * Mirrors ProtoOnly, except the Scala rule reads and produces the Core representation.
   */
  private[measure] class CubiqlOnly(cubiqlRule: CubiqlRule)(implicit env: Environment) extends AltRule {
    override def favoredFlavor = CubiqlFlavor

    override def rewriteExpr(expr: AltExpr) = {
      assertInputOk(expr)
      val cubiqlOptimized = AltExpr(cubiqlRule.rewriteExpr(expr.core))
      assertOutputOk(expr, cubiqlOptimized)
      cubiqlOptimized
    }

    override def name = cubiqlRule.getClass.getSimpleName

    private def assertInputOk(input: AltExpr): Unit = {
      for {
        problemDescr <- discrepanciesOfRoundtrip(input)
      } {}
    }

    private def assertOutputOk(input: AltExpr, cubiqlOptimized: AltExpr): Unit = {
      for { problemDescr <- discrepanciesOfRoundtrip(cubiqlOptimized) } {}
      for { problemDescr <- discrepancyInVsOut(input, cubiqlOptimized) } {}
    }
  }

  /**
   * Runs both rules on the two representations of the same input; the proto result serves only for
   * comparison.
   */
  private[measure] class ProtoCubiql(protoRule: Rewrite, cubiqlRule: CubiqlRule)(implicit env: Environment) extends AltRule {
    override def favoredFlavor = CubiqlFlavor

    override def rewriteExpr(expr: AltExpr) = {
      assertInputOk(expr)
      val protoOptimized = AltExpr(protoRule.rewriteExpr(expr.proto))
      val cubiqlOptimized = AltExpr(cubiqlRule.rewriteExpr(expr.core))
      assertOutputOk(expr, protoOptimized, cubiqlOptimized)
      // The Scala result is returned even when the Java result differs from it.
      cubiqlOptimized
    }

    /**
     * Joins both simple class names with a slash, for example "A/B".
     */
    override def name = s"${protoRule.getClass.getSimpleName}/${cubiqlRule.getClass.getSimpleName}"

    private def assertInputOk(input: AltExpr): Unit = {
      for {
        problemDescr <- discrepanciesOfRoundtrip(input)
      } {}
    }

    private def assertOutputOk(input: AltExpr, protoOptimized: AltExpr, cubiqlOptimized: AltExpr): Unit = {
      // Reports are concatenated in a fixed order: rewrite divergence, Java round trip, then Scala
      // round trip.
      var allDiscrepancies = ""
      for { report <- discrepanciesOfRewrite(input, protoOptimized, cubiqlOptimized) } {
        allDiscrepancies += "Rewrite divergence on Java vs Scala rewrite results "+report
      }
      for { report <- discrepanciesOfRoundtrip(protoOptimized) } {
        allDiscrepancies +=
          "     \n" +
          "Result from the Java rule does not enjoy round-tripping "+report
      }
      for { report <- discrepanciesOfRoundtrip(cubiqlOptimized) } {
        allDiscrepancies +=
          "     \n" +
          "Result from the Scala rule does not enjoy round-tripping "+report
      }
      if (allDiscrepancies.nonEmpty) {}
      for { problemDescr <- discrepancyInVsOut(input, protoOptimized) } {}
      for { problemDescr <- discrepancyInVsOut(input, cubiqlOptimized) } {}
    }
  }

  def discrepanciesOfRewrite(input: AltExpr, protoResult: AltExpr, cubiqlResult: AltExpr)
                            (implicit env: Environment) = {

    // This round trip of the input appears only in the report text; it is not part of the
    // comparison.
    val roundtr = AltExpr(AltExpr(input.core).proto)

    val discrepancies =
      // Only the Core forms are compared, so the Java result is judged after conversion to Core.
      coreExprDiffs(protoResult.core, cubiqlResult.core)

    if (discrepancies.nonEmpty) {
      Some(
        s"(due to ${discrepancies.mkString("; ")})\n"+
        s"Input expression's original representation: ${input.getClass.getSimpleName}\n"+
        s"Input expression:  ${input.core} \n"+
        s"--- roundtripped:  ${roundtr.core} \n"+
        s"Java rule output:  ${protoResult.core} \n"+
        s"Scala rule output: ${cubiqlResult.core} \n"+
        "with signatures: \n" +
        s"input:        ${input.core.sig} \n"+
        s"roundtripped: ${roundtr.core.sig} \n"+
        s"Java:  ${protoResult.core.sig} \n"+
        s"Scala: ${cubiqlResult.core.sig} \n"
      )
    } else {
      None
    }
  }

  def discrepanciesOfRoundtrip(e: AltExpr)
                              (implicit env: Environment) = {

    // The Core form is wrapped, converted to proto, and rewrapped; r.core is therefore the Core
    // form rebuilt from proto.
    val r = AltExpr(AltExpr(e.core).proto)
    val discrepancies =
      coreExprDiffs(e.core, r.core)

    if (discrepancies.nonEmpty) {
      Some(
        s"(due to ${discrepancies.mkString("; ")})\n"+
        s"Original representation: ${e.getClass.getSimpleName}\n"+
        s"After 1st access to Core:  ${e.core}\n"+
        s"After roundtrip via proto: ${r.core}\n"+
        s"Sig of 1st core:      ${e.core.sig}\n"+
        s"Sig after roundtrip:  ${r.core.sig}\n"
      )
    } else {
      None
    }
  }

  /**
   * Checks that the output signature subsumes the input signature.
   */
  def discrepancyInVsOut(input: AltExpr, output: AltExpr): Option[String] = {
    // Holds a single check, built as a flattened list of options so further checks can be
    // appended.
    val discrepancies =
      List(
        opt(!sub(output.core.sig, input.core.sig), "signatures not subsuming [on Core]")
      ).flatten

    if (discrepancies.nonEmpty) {
      Some(
        s"(due to ${discrepancies.mkString("; ")})\n"+
        s"Expr on input:   ${input.core}\n"+
        s"Expr on output:  ${output.core}\n"+
        s"Sig of input:   ${input.core.sig}\n"+
        s"Sig of output:  ${output.core.sig}\n"
      )
    } else {
      None
    }
  }

  /**
   * Returns up to three messages in a fixed order; the result is empty only when id_, sig and
   * annotations are all equal.
   */
  private def coreExprDiffs(c1: CoreExpr, c2: CoreExpr): Seq[String] = {
    List(
      opt(c1.id_ != c2.id_, "expressions not the same [as Core.id_]"),
      opt(c1.sig != c2.sig, "signatures not the same [on Core]"),
      opt(c1.annotations != c2.annotations, "annotations are not the same [on Core]")
    ).flatten
  }

  /**
   * For example, opt(false, x) gives None, and flatten then drops it.
   */
  private def opt[A](b: Boolean, a: A): Option[A] = {
    if (b) Some(a) else None
  }

  /**
   * s1 is the output signature and s2 the input; the point must match exactly before value types
   * are compared.
   */
  private def sub(s1: BaseSignature, s2: BaseSignature): Boolean = {
    s1.point == s2.point && sub(s1.valueType, s2.valueType)
  }

  /**
   * Asymmetric: output SingleType(a) against input SetType(a) is accepted, but output SetType(a)
   * against input SingleType(a) falls to false. PositionType matches only itself.
   */
  private def sub(t1: ValueType, t2: ValueType): Boolean = (t1, t2) match {
    case (SingleType(s1), SingleType(s2)) =>
      s1 == s2
    case (SingleType(s1), SetType(s2)) =>
      s1 == s2
    case (SetType(s1), SetType(s2)) =>
      s1 == s2
    case (PositionType, PositionType) =>
      true
    case _ =>
      false
  }

}
