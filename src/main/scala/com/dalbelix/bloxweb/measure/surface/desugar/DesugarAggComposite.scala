/*
 * Expands a composite aggregation into nested single-grouping aggregations, one per pairing of a
 * component with a same-labelled grouping. Grouping labels are first checked against component
 * labels, raising an error response on a mismatch. The pairs are then folded over the base
 * expression, so the first pair's aggregation is innermost.
 */
package com.dalbelix.bloxweb.measure.surface.desugar

import com.dalbelix.ast
import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.cubiql.Surface.Aggregation.Grouping
import com.dalbelix.bloxweb.measure.cubiql.Surface.Aggregation.Method.CompositeComponent
import com.dalbelix.bloxweb.measure.QueryUtils.throwExceptionResponse
import com.dalbelix.bloxweb.measure.cubiql.Surface
import com.dalbelix.bloxweb.measure.surface.rewriting.Rewriting.Rule

/**
  * Desugar a composite aggregation into a series of explicit aggregations.
  */
class DesugarAggComposite(val environment: Environment) extends Rule {
  import Surface._

  override val name: String = "DesugarAggComposite"
  override val rule: PartialFunction[Surface.Expr, Surface.Expr] = {
    case Aggregation(Aggregation.Method.Composite(composites), baseE, groupings, _) =>
      desugarCompositeAgg(composites, baseE, groupings)
  }

  private def desugarCompositeAgg(
    composites: Seq[CompositeComponent],
    base: Expr,
    groupings: List[Grouping.T]
  ): Expr = {
    val compositeLabels = composites.map(_.label).toSet
    val groupingLabels = groupings.map(labelOf).toSet
    val groupingNotComposite = groupingLabels -- compositeLabels
    // A grouping label with no component is rejected, but a component with no grouping is allowed
    // and just adds no aggregation.
    if (groupingNotComposite.nonEmpty) {
      val labs = groupingNotComposite.mkString(", ")
      throwExceptionResponse(s"Labels mentioned in a grouping are not in a composite: $labs")
    }

    // Iterate over pairs of grouping and composite with the same label.
    // it's possible that a composite isn't mentioned
    val compAndGroupSeq = { for {
      // Components drive the outer loop, so nesting follows component order rather than grouping
      // order.
      composite <- composites
      grouping  <- groupings
      if composite.label == labelOf(grouping)
      adjustedGrouping = grouping match {
        // If the composite overrides the hierarchy,
        // rewrite the grouping to use that hierarchy.
        case mapGroup: Grouping.Map if composite.hierarchy.isDefined =>
          mapGroup.copy(optHier = composite.hierarchy)

        case _ => grouping
      }
    } yield {(composite, adjustedGrouping)}
    }

    // Example: components [a, b] with groupings ga and gb give Aggregation(b.method,
    // Aggregation(a.method, base, [ga]), [gb]). With no pairs, the base expression is returned
    // unchanged.
    compAndGroupSeq.foldLeft(base) { case (exprSoFar, (composite, grouping)) =>
      mkAggregation(composite.method, exprSoFar, List(grouping))
    }
  }

  private def labelOf(grouping: Grouping.T): ast.Name = grouping match {
    case Grouping.All(label)         => label
    case Grouping.Map(label, _, _)   => label
    // The label check maps every grouping through labelOf, so any slide grouping aborts the
    // rewrite with an error response.
    case slide: Grouping.Slide       =>
      val mapping = slide.mapping
      throwExceptionResponse(
        s"Multidimensional-map grouping may not be used in a composite aggregation: $mapping"
      )
  }

  private def hierOf(grouping: Grouping.T): Option[ast.Name] = grouping match {
    case Grouping.Map(_, hier, _) => hier
    case _                        => None
  }
}
