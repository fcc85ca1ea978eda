/*
 * Reorders two directly nested aggregations, each with one ALL or MAP grouping and the same
 * method, whose grouping dimensions differ. rewriteAggregation compares the point of the inner
 * aggregation, without hierarchies, to the point that Helper.stepTo derives from the grandchild
 * toward the outer aggregation's point. It swaps the groupings only when that comparison is
 * neither Equals nor GreaterThan. It then rebuilds the pair so that the outer grouping is applied
 * first.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr.Grouping;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.cubiql.Helper;
import com.dalbelix.bloxweb.measure.semantic.Point;
import com.dalbelix.common.relationship.Equals$;
import com.dalbelix.common.relationship.GreaterThan$;
import com.dalbelix.common.relationship.Order;

public class NormalizeGroupings extends Rewrite {

  public NormalizeGroupings(Environment env) { super(env); }

  @Override
  protected MeasureExpr rewriteAggregation(MeasureExpr expr) 
                   throws InvalidRequestException {
    assert expr != null;
    assert expr.getKind() == MeasureExpr.Kind.AGGREGATION;

    AggExpr aggExpr = expr.getAggregation();
    MeasureExpr childExpr = aggExpr.getExpr();

    // Only an aggregation whose direct child is also an aggregation can be reordered.
    if (aggExpr.getExpr().getKind() != MeasureExpr.Kind.AGGREGATION) {
      return expr;
    }

    AggExpr childAggExpr = childExpr.getAggregation();

    // AGG(AGG(child, (i_1=x)), (i_2=y)) =>
    // AGG(AGG(child, (i_2=y)), (i_1=x))

    if (aggExpr.getGroupingCount() == 1 &&
        childAggExpr.getGroupingCount() == 1) {

      Grouping grouping1 = aggExpr.getGrouping(0);
      if (grouping1.getKind() != Grouping.Kind.ALL &&
          grouping1.getKind() != Grouping.Kind.MAP) {
        return expr;
      }

      Grouping grouping2 = childAggExpr.getGrouping(0);
      if (grouping2.getKind() != Grouping.Kind.ALL &&
          grouping2.getKind() != Grouping.Kind.MAP) {
        return expr;
      }

      AggExpr.Method method = aggExpr.getMethod();
      // This uses protobuf message equality, so every field of the two Method messages must match.
      if (!method.equals(childAggExpr.getMethod())) {
        return expr;
      }

      // we only need to rewrite when grouping dimensions are different
      if (grouping2.getDimension().equals(grouping1.getDimension())) {
        return expr;
      }

      MeasureExpr grandChildExpr = childAggExpr.getExpr();
      AnalysisCompat.point(grandChildExpr, _env);
      // pcd is the point of the inner aggregation as it is written now.
      Point pcd = AnalysisCompat.point(childExpr, _env);

      // we compare without hierarchies here, since in the absence of hierarchies,
      // the comparison using built-in scala equality is accurate
      Point full1Pcd = Helper.stepTo(grandChildExpr, 
                                     AnalysisCompat.point(expr, _env),
                                     _env).get();
      // Helper.stepTo(...).get() throws if stepTo returns None; the swap goes ahead only when pcd
      // is LessThan, or not ordered against, full1Pcd.
      Order pcdComparison = pcd.compareWithoutHierarchies(full1Pcd);

      if (pcdComparison == Equals$.MODULE$ ||
          pcdComparison == GreaterThan$.MODULE$) {
        // don't swap
        return expr;
      }

      // The new inner aggregation applies the old outer grouping1 directly to the grandchild; only
      // expr, method and one grouping are set, so other AggExpr fields of the originals are not
      // copied.
      AggExpr inner = AggExpr.newBuilder()
          .setExpr(grandChildExpr)
          .setMethod(method)
          .addGrouping(grouping1)
          .build();
      MeasureExpr outer = MeasureExpr.newBuilder()
          .setKind(MeasureExpr.Kind.AGGREGATION)
          .setAggregation(inner)
          .build();

      // The new root applies the old inner grouping2; for example, AGG(AGG(c, g2), g1) becomes
      // AGG(AGG(c, g1), g2).
      AggExpr.Builder newRootAgg = AggExpr.newBuilder();
      newRootAgg.setExpr(outer);
      newRootAgg.setMethod(method);
      newRootAgg.addGrouping(grouping2);

      return MeasureExpr.newBuilder()
          .setKind(MeasureExpr.Kind.AGGREGATION)
          .setAggregation(newRootAgg.build())
          .build();
    } else {
      // ignore
      return expr;
    }
  }
}
