/*
 * Splits a conjunctive FILTER with several comparisons into a COMPOSITE intersection of
 * single-comparison FILTERs over the same inner expression; disjunctive or single-comparison
 * filters, and every other kind, come back unchanged from the base class.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Comparison;
import com.dalbelix.bloxweb.measure.MeasureProtocol.CompositeExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.FilterExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;

/**
 * This rewrite splits FILTERs with ands in their predicate into a COMPOSITE of separate FILTERs
 */
public class RewriteFilterIntoCFS extends Rewrite {
  public RewriteFilterIntoCFS(Environment env) {
    super(env);
  }

  @Override
  protected MeasureExpr rewriteFilter(MeasureExpr expr)
      throws InvalidRequestException {
    FilterExpr filter = expr.getFilter();
    // An OR of comparisons is not an intersection, so it is kept whole; an unset flag is treated
    // as conjunctive.
    if (filter.hasIsDisjunction() && filter.getIsDisjunction()) {
      return expr;
    }
    // Zero or one comparison leaves nothing to split.
    if (filter.getComparisonCount() <= 1) {
      return expr;
    }

    MeasureExpr subexpr = filter.getExpr();
    CompositeExpr.Builder componentsBuilder = CompositeExpr.newBuilder()
        .setKind(CompositeExpr.Kind.INTERSECTION);

    // Example: FILTER(e, [c1, c2]) becomes INTERSECTION of FILTER(e, [c1]) and FILTER(e, [c2]);
    // each new filter sets only the inner expression and one comparison.
    for (Comparison subfilter : filter.getComparisonList()) {
      componentsBuilder.addExpr(MeasureExpr.newBuilder()
          .setKind(MeasureExpr.Kind.FILTER)
          .setFilter(FilterExpr.newBuilder()
              .setExpr(subexpr)
              .addComparison(subfilter)
              .build())
          .build());
    }

    CompositeExpr composite = componentsBuilder.build();

    // Unlike the DICE rewrite, the result starts from a fresh builder, so only kind and composite
    // are set and no other field of the original node is copied.
    return MeasureExpr.newBuilder()
        .setKind(MeasureExpr.Kind.COMPOSITE)
        .setComposite(composite)
        .build();
  }

}
