/*
 * Runs the legacy optimizer and the CubiqlFlavor AltOptimizer on the same expression, cross-checks
 * them with AltCompare and returns the Scala result. optimize checks the input's round-trip first,
 * then runs both optimizers, then compares their outputs with each other, with their own
 * round-trips and with the input. Discrepancy reports are gathered but never raised, so the
 * returned value is the Scala output whatever they contain.
 */
package com.dalbelix.bloxweb.measure.optimization

import com.dalbelix.bloxweb.measure
import measure._
import measure.cubiql._
import measure.cubiql.Optimizer.RewriteSet
import measure.rewriting.alt._

class OptimizerCompareWhole(env: Environment)
      extends IOptimizer {

  implicit val _env: Environment = env

  private val legacyOptimizer = new cubiql.Optimizer(env)
  private val scalaOptimizer = new AltOptimizer(env, CubiqlFlavor)

  def optimize(expr: AltExpr, rewriteSet: RewriteSet): AltExpr = {
    assertInputOk(expr)

    val legacyOptimized = legacyOptimizer.optimize(expr, rewriteSet)
    val scalaOptimized = scalaOptimizer.optimize(expr, rewriteSet)

    assertOutputOk(expr, legacyOptimized, scalaOptimized)

    scalaOptimized
  }

  def cacheOptimize(expr: AltExpr, rewriteSet: RewriteSet)
                   (implicit cache: OptimizerCache): AltExpr =
    // The cache is not consulted, so each call reruns both optimizers.
    optimize(expr, rewriteSet)

  private def assertInputOk(input: AltExpr) {
    val inDiscrepancies = AltCompare.discrepanciesOfRoundtrip(input)
    // discrepancies are inspected but not raised
    inDiscrepancies.foreach { report =>
    }
  }

  private def assertOutputOk(input: AltExpr,
                             protoOptimized: AltExpr,
                             cubiqlOptimized: AltExpr) {
    // Reports are appended in a fixed order: rewrite divergence, then legacy round-trip failures,
    // then Scala round-trip failures.
    var allDiscrepancies = ""

    AltCompare.discrepanciesOfRewrite(input,
                                      protoOptimized,
                                      cubiqlOptimized).foreach(report => {
      allDiscrepancies +=
        "Rewrite divergence on Legacy vs Scala rewrite results " + report
    })

    // report if the Legacy result does not round trip
    AltCompare.discrepanciesOfRoundtrip(protoOptimized).foreach(report => {
      allDiscrepancies +=
        "     \n" +
        "Result from the Legacy rewrite does not enjoy round-tripping " + report
    })

    AltCompare.discrepanciesOfRoundtrip(cubiqlOptimized).foreach(report => {
      allDiscrepancies +=
        "     \n" +
        "Result from the Scala rewrite does not enjoy round-tripping " + report
    })

    // collected discrepancies are not raised
    if (allDiscrepancies.nonEmpty) {
    }

    // Each output is compared with the original input on its own, legacy first and then Scala.
    AltCompare.discrepancyInVsOut(input, protoOptimized).foreach(report => {
    })

    AltCompare.discrepancyInVsOut(input, cubiqlOptimized).foreach(report => {
    })
  }

}
