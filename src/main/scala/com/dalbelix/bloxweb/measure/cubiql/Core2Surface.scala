/*
 * Translates a Core query expression tree back into the Surface syntax tree, one node at a time.
 * The recursive convert(expr) matches on each Core node kind, recurses into child expressions, and
 * hands levels, comparisons, aggregation methods, groupings and params to the overloaded helpers
 * below; signatures are rebuilt through CubiqlConversion. Each Surface node carries over the
 * annotations of its Core node, while the trailing Core fields the patterns match with underscores
 * are not carried over. The object holds no state.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.bloxweb.measure.semantic._
import com.dalbelix.bloxweb.measure.semantic.CubiqlConversion._

object Core2Surface
{
  /**
   * The labeled level is rendered as a qualified level by asking its level for the qualified form
   * under the label.
   */
  def convert(llevel: LabeledLevel): Surface.QualifiedLevel = 
    llevel.alevel.qualifiedLevel(llevel.label)
 
  def convertParam(param: Core.Param): Surface.Param = 
    // The Surface signature is rebuilt from the param's signature together with its key order;
    // name and annotations pass through unchanged.
    Surface.Param(param.name, convertBaseSignature(param.sig, param.keyOrder), param.annotations)

  def convert(comp: Core.Filter.Comparison): Surface.Filter.Comparison =
    Surface.Filter.Comparison(comp.op, convert(comp.expr))

  /**
   * A one-to-one mapping; HeaderSort is the only method carrying data, and its labeled level is
   * converted with convert(LabeledLevel).
   */
  def convert(method: Core.Aggregation.Method.T): Surface.Aggregation.Method.T =
    method match {
      case Core.Aggregation.Method.Collect => Surface.Aggregation.Method.Collect
      case Core.Aggregation.Method.Count => Surface.Aggregation.Method.Count
      case Core.Aggregation.Method.HeaderSort(llevel) => 
        Surface.Aggregation.Method.HeaderSort(convert(llevel))
      case Core.Aggregation.Method.Histogram => Surface.Aggregation.Method.Histogram
      case Core.Aggregation.Method.KeySort => Surface.Aggregation.Method.KeySort
      case Core.Aggregation.Method.Max => Surface.Aggregation.Method.Max
      case Core.Aggregation.Method.Min => Surface.Aggregation.Method.Min
      case Core.Aggregation.Method.Sort => Surface.Aggregation.Method.Sort
      case Core.Aggregation.Method.Total => Surface.Aggregation.Method.Total
    }

  def convert(grouping: Core.Aggregation.Grouping.T): Surface.Aggregation.Grouping.T =
    grouping match {
      case Core.Aggregation.Grouping.All(label) => 
        Surface.Aggregation.Grouping.All(label)
      case Core.Aggregation.Grouping.Map(llevel) => 
        // A Map grouping is flattened into the label, the hierarchy name (None when the level's
        // hierarchy annotation has no hierarchy) and the level name.
        Surface.Aggregation.Grouping.Map(llevel.label,
              llevel.alevel.hierAnn.optHier.map(_.name), llevel.alevel.name)
      case Core.Aggregation.Grouping.Slide(slide) => 
        Surface.Aggregation.Grouping.Slide(slide)
    }

  /**
   * Every case ignores the trailing Core fields and attaches expr.annotations instead, so
   * recursion rebuilds the tree bottom-up from subexpressions.
   */
  def convert(expr: Core.Expr): Surface.Expr =
    {
      import com.dalbelix.bloxweb.measure.cubiql.{Core => C}
      import com.dalbelix.bloxweb.measure.cubiql.{Surface => S}

      expr match {
        case C.Aggregation(method, aggExpr, groupings, _, _) =>
          S.Aggregation(convert(method), convert(aggExpr), 
                    groupings.map(convert), expr.annotations)
        case C.Demote(e, label, _, _) => 
          S.Demote(convert(e), label, expr.annotations)
        case C.Promote(e, label, _, _) => 
          // Surface Promote takes an optional label, so the Core label is wrapped in Some.
          S.Promote(convert(e), Some(label), expr.annotations)
        case C.OpApply(C.Op(name), exprs, _, _) => 
          S.OpApply(S.Op(name), exprs.map(convert), expr.annotations)
        case C.Cast(e, typ, _, _) => 
          S.Cast(convert(e), typ, expr.annotations)
        case C.Metric(impl, optName, keyOrder, _, _) => 
          // A named metric becomes a bare reference by name, dropping its implementation and key
          // order; an unnamed one is inlined as an anonymous metric.
          optName match {
            case Some(name) => 
              S.Metric(name, expr.annotations)
            case None => 
              // The anonymous metric's signature is derived from the whole expression's signature
              // ordered by the metric's key order.
              val sSig = CubiqlConversion.convert(expr.sig, keyOrder)
              val sImpl = impl match {
                case Core.MetricImplPredicate(pred) => 
                  Surface.MetricImplPredicate(pred)
                case Core.MetricImplDialogue(params, rsp, blk) => 
                  Surface.MetricImplDialogue(params.map(convertParam), rsp, blk) 
              }
              // All four auxiliary fields are left empty for inlined metrics.
              val sAux = Surface.MetricAux(None,None,None,None)
              S.AnonMetric(S.MetricAnon(Some(sSig), sImpl, sAux), expr.annotations)
          }
        case C.ParamMetric(name, point, _, trans, _, _) => 
          // Only the intersection of the point is kept in the Surface form; the same holds for
          // Widen.
          Surface.ParamMetric(name, point.intersection, trans, expr.annotations)
        case C.Filter(e, comps, disj, _, _) => 
          Surface.Filter(convert(e), comps.map(convert), disj, expr.annotations)
        case C.Composite(op, exprs, _, _) =>
          val sOp = op match {
            case Core.Composite.Union => Surface.Composite.Union
            case Core.Composite.Intersection => Surface.Composite.Intersection
          }
          Surface.Composite(sOp, exprs.map(convert), expr.annotations)
        case C.Attribute(llevel, name, _, _) => 
          Surface.Attribute(convert(llevel), name, expr.annotations)
        case C.Widen(e, point, _, _) => 
          Surface.Widen(convert(e), point.intersection, expr.annotations)
        case C.Drop(e, _, _) => 
          Surface.Drop(convert(e), expr.annotations)
        case C.Dice(e, dicers, disj, _, _) => 
          Surface.Dice(convert(e), dicers.map(convert), disj, expr.annotations)
        case C.Difference(left, right, _, _) => 
          Surface.Difference(convert(left), convert(right), expr.annotations)
        case C.Split(map, e, _, _) => 
          Surface.Split(map, convert(e), expr.annotations)
        case C.Relabel(map, e, _, _) => 
          Surface.Relabel(map, convert(e), expr.annotations)
        case C.Prev(e, _, _) => 
          Surface.Prev(convert(e), expr.annotations)
        case C.Delta(delta, e, _, _) => 
          val cDelta = delta match {
            case Core.Delta.Assertions => Surface.Delta.Assertions
            case Core.Delta.Retractions => Surface.Delta.Retractions
          }
          Surface.Delta(cDelta, convert(e), expr.annotations)
        // Param nodes go through convertParam, which takes annotations from the param itself.
        case param: C.Param => 
          convertParam(param)
        case C.Literal(keyOrder, rows, _, _) =>
          // The literal's signature comes from the expression's signature and key order; the rows
          // pass through unchanged.
          Surface.Literal(convertBaseSignature(expr.sig, keyOrder), rows, expr.annotations)
        case C.Override(exprs, _, _) => 
          Surface.Override(exprs.map(convert), expr.annotations)
      }
    }
}
