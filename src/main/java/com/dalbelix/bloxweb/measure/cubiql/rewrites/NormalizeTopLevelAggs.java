/*
 * Splits an aggregation whose child point has top-level dimensions that the aggregation projects
 * away. rewriteAggregation takes the difference between the child and aggregation points. It
 * collects the child's dimensions whose level is top, then keeps the ones whose difference
 * component is Projects. It returns the input unchanged if the difference is absent or either set
 * is empty. Otherwise it inserts a COLLECT aggregation with one ALL grouping per kept dimension
 * between the original aggregation and its child.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.ast.Name;
import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr.Grouping;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.semantic.AnnotatedLevel;
import com.dalbelix.bloxweb.measure.semantic.Point;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * This rewrite maps AGG that projects an entire hierarchy to a COLLECT 
 * aggregation, followed by individual ALL groupings.
 * 
 */
public class NormalizeTopLevelAggs extends Rewrite {

  public NormalizeTopLevelAggs(Environment env) { super(env); }

  @Override
  protected MeasureExpr rewriteAggregation(MeasureExpr expr)
      throws InvalidRequestException {
    assert expr != null;

    AggExpr aggExpr = expr.getAggregation();
    MeasureExpr childExpr = aggExpr.getExpr();
    AggExpr.Method method = aggExpr.getMethod();

    Point childPcd = AnalysisCompat.point(childExpr, _env);
    Point aggPcd = AnalysisCompat.point(expr, _env);

    Option<Point.Difference> diffOpt = childPcd.difference(aggPcd);

    // Without a difference between the two points there is nothing to split.
    if (diffOpt.isEmpty()) {
      return expr;
    }

    Point.Difference diff = diffOpt.get();

    // LinkedHashSet keeps the iteration order of childPcd.levels() and collapses duplicates, so
    // groupings are later added in that order.
    Collection<Name> topLevelAggregated = new LinkedHashSet();

    Map<Name, AnnotatedLevel> pcdLevels = JavaConversions.mapAsJavaMap(childPcd.levels());
    for (Map.Entry<Name, AnnotatedLevel> entry : pcdLevels.entrySet()) {
      Name dim = entry.getKey();
      AnnotatedLevel level = entry.getValue();

      if (level.level().isTop()) {
        topLevelAggregated.add(dim);
      }
    }

    if (topLevelAggregated.isEmpty()) {
      return expr;
    }

    Collection<Name> adequateDims = new LinkedHashSet();

    for (Map.Entry<Name, Point.DiffComponent> entry 
            : JavaConversions.mapAsJavaMap(diff.components()).entrySet()) {
      Name dim = entry.getKey();
      Point.DiffComponent component = entry.getValue();
      // The component is compared with equals against the Projects singleton, so other components
      // skip the dimension even when it is top-level.
      if (topLevelAggregated.contains(dim) && 
          component.equals(Point.Projects$.MODULE$)) {
        adequateDims.add(dim);
      }
    }

    if (adequateDims.isEmpty()) {
      return expr;
    }

    // add a collect expression, and one ALL aggregation for each 
    // of the adequate dims
    AggExpr.Builder collectBuilder = AggExpr.newBuilder()
        .setMethod(AggExpr.Method.newBuilder()
            .setPrimitive(AggExpr.Method.Primitive.COLLECT))
        .setExpr(childExpr);

    // Each grouping is ALL and is labelled with dim.text(); it carries no dimension field.
    for (Name dim : adequateDims) {
      collectBuilder.addGrouping(Grouping.newBuilder()
                                      .setKind(Grouping.Kind.ALL)
                                      .setLabel(dim.text()));
    }

    // toBuilder copies the original aggregation's method and groupings, and only its operand is
    // swapped for the new COLLECT aggregation.
    return MeasureExpr.newBuilder()
        .setKind(MeasureExpr.Kind.AGGREGATION)
        .setAggregation(expr.getAggregation().toBuilder()
            .setExpr(MeasureExpr.newBuilder()
                .setKind(MeasureExpr.Kind.AGGREGATION)
                .setAggregation(collectBuilder)))
        .build();
  }
}
