/*
 * Holds a metric's implementation and auxiliary data with an optional signature and key order, and
 * renders it as text by matching on the implementation kind.
 */
package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.bloxweb.measure.cubiql.{Surface => S}

/**
 * Defines a metric by its implementation, with an optional signature and key order.
 */
case class Metric(
    val sigOpt: Option[Signature],
    val keyOrderOpt: Option[KeyOrder],
    val impl: S.MetricImpl,
    val aux: S.MetricAux) {

  def sig: Signature = sigOpt.getOrElse(???)
  def keyOrder: KeyOrder = keyOrderOpt.getOrElse(???)

  def validate(): Set[String] = Set()

  override def toString(): String = impl match {
    case S.MetricImplPredicate(pred) =>
      s"predicate $pred : $sig"

    case S.MetricImplDialogue(_, response, block) =>
      s"dialogue ${response.text} in $block with sig $sig"

    // Unlike the two cases above, this one never reads sig, so it renders even when sigOpt is
    // None.
    case S.MetricImplExpr(expr) =>
      s"(expr ${expr.toString})"
  }
}
