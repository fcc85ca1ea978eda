/*
 * Replaces one aggregation that jumps straight from its input's point to its result point with a
 * chain of smaller aggregation steps. Many aggregations are left as they are: those whose input
 * value is not materialized, those with a SLIDE grouping, and those using a method listed below.
 * For the rest, chooseInnermostAgg finds the first intermediate point above the input.
 * Helper.aggregateToLevel aggregates up to that point, and buildAggregationChain then climbs step
 * by step to the original result point. Whenever no useful intermediate point exists, the input
 * expression is returned unchanged.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.QueryUtils;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.cubiql.Helper;
import com.dalbelix.bloxweb.measure.cubiql.Surface;
import com.dalbelix.bloxweb.measure.semantic.Dimension;
import com.dalbelix.bloxweb.measure.semantic.Point;
import com.dalbelix.bloxweb.measure.semantic.Types;
import com.dalbelix.common.relationship.Incomparable$;
import com.dalbelix.common.relationship.LessThan$;
import com.dalbelix.common.relationship.Order;

import java.util.Optional;

import scala.Option;

public class UnwindAggregations extends AggregationRewriting {
  public UnwindAggregations(Environment env) { super(env); }

  /**
   * Every early return hands back the same expression, so callers can detect "no change" by
   * identity; each guard must pass before any point analysis runs.
   */
  protected MeasureExpr rewriteAggregation(MeasureExpr expr) throws Exception {
    AggExpr agg = expr.getAggregation();
    MeasureExpr e = agg.getExpr();
    if(
      !AnalysisCompat.isValueMaterialized(e, _env))
      return expr;
    for(AggExpr.Grouping g : agg.getGroupingList()) {
      if(g.getKind() == AggExpr.Grouping.Kind.SLIDE) return expr;
    }
    AggExpr.Method m = agg.getMethod();
    // COLLECT, SORT and header-sorted aggregations are not unwound
    if(
      (m.hasPrimitive() &&
        m.getPrimitive() == AggExpr.Method.Primitive.COLLECT))
      return expr;
    if(
      (m.hasPrimitive() &&
        m.getPrimitive() == AggExpr.Method.Primitive.SORT) ||
      m.hasHeaderSortLevel())
      return expr;
    // Composite methods and AMBIG, AVERAGE, COUNT_DISTINCT and MODE
    // aggregations are not unwound either
    if(
      m.getCompositeCount() > 0 ||
        (m.hasPrimitive() &&
          (m.getPrimitive() == AggExpr.Method.Primitive.AMBIG ||
            m.getPrimitive() ==
              AggExpr.Method.Primitive.AVERAGE ||
            m.getPrimitive() ==
              AggExpr.Method.Primitive.COUNT_DISTINCT ||
            m.getPrimitive() ==
              AggExpr.Method.Primitive.MODE)))
      return expr;
    Point p = AnalysisCompat.point(expr, _env);
    // Hierarchies are dropped from the input point so it can be compared with, and stepped from,
    // plain level points; if the two points already match there is nothing to unwind.
    Point pe = AnalysisCompat.point(e, _env).forgetHierarchies();
    if(p.equals(pe)) return expr;
    Optional<Point> target;
    if(
      m.hasPrimitive() &&
      m.getPrimitive() == AggExpr.Method.Primitive.HISTOGRAM) {
      Option<Types.T> typeOpt = AnalysisCompat.typeOf(e, _env);
      if(typeOpt.isDefined()) {
        Types.T type = typeOpt.get();
        Dimension.Level histogramLevel = AnalysisCompat.levelFromType(type, _env);
        // A histogram result carries an extra histogram label, so the step is searched toward the
        // result point projected onto that label, and the label is added back afterwards at the
        // level derived from the input's type.
        Point pExtended = p.project(Surface.getHistogramLabel());
        if(pe.equals(pExtended)) return expr;
        target = chooseInnermostAgg(e, pExtended);
        if(!target.isPresent()) return expr;
        target = Optional.of(target.get().extend(Surface.getHistogramLabel(), histogramLevel));
      } else {
        target = chooseInnermostAgg(e, p);
      }
    } else {
      target = chooseInnermostAgg(e, p);
    }
    if(!target.isPresent()) return expr;
    Point pinner = target.get();
    // If the first step already reaches the result point, unwinding would only reproduce the
    // original aggregation, so it is kept.
    if(pinner.equals(p)) return expr;
    MeasureExpr unwoundHead = Helper.aggregateToLevel(e, pe, pinner, m);
    Point chainFrom = pinner;
    AggExpr.Method chainMethod;
    // The first step already turns rows into counts, so every later step must add those counts up;
    // for COUNT from city to country the chain is COUNT to region, then TOTAL to country.
    if(
      m.hasPrimitive() &&
      (m.getPrimitive() == AggExpr.Method.Primitive.COUNT ||
        m.getPrimitive() == AggExpr.Method.Primitive.HISTOGRAM)) {
      // in case of counts and histograms, unwinding from target level building
      // to result point will need to be done with a TOTAL
      chainMethod = AggExpr.Method.newBuilder()
        .setPrimitive(AggExpr.Method.Primitive.TOTAL).build();
    } else {
      chainMethod = m;
    }
    MeasureExpr unwound =
      buildAggregationChain(unwoundHead, chainFrom, p, chainMethod);
    return unwound;
  }

  /**
   * Returns the first point to aggregate to from e on the way to p, or empty when no usable step
   * exists; if the aggregation analysis drops nothing from e's point, the search falls back to
   * Helper.stepTo and throws a request error when even that finds no step.
   */
  private Optional<Point> chooseInnermostAgg(MeasureExpr e, Point p)
    throws Exception {
    assert e != null;
    assert p != null;
    Point pe = AnalysisCompat.point(e, _env).forgetHierarchies();
    Point pLub = pe.lub(AnalysisCompat.pointAgg(e, _env));
    Point dropped = pe.over(pLub);
    if(pe.equals(dropped)) {
      // try to find a path that takes even aggregations into account
      Option<Point> pInner = Helper.stepTo(e, pe, p, _env);
      if(pInner.isDefined()) {
        return Optional.of(pInner.get());
      } else {
        throw QueryUtils.exceptionResponse(
          "Can't step from " + pe + " to " + p + " for " + e);
      }
    }
    // The candidate is the greatest lower bound of the target and the dropped point; it is used
    // only if it lies strictly above e's point ($less is the Scala < operator) and is comparable
    // to p.
    Point nextPoint = p.glb(dropped);
    if(pe.$less(nextPoint) &&
      nextPoint.compareOrdered(p) != Incomparable$.MODULE$) {
      return Optional.of(nextPoint);
    }
    return Optional.empty();
  }

  /**
   * Repeats single aggregation steps from 'from' until the current point is no longer below 'to';
   * when 'from' already equals or exceeds 'to', e is returned as it is, and incomparable endpoints
   * are reported as a request error.
   */
  private MeasureExpr buildAggregationChain(
    MeasureExpr e, Point from, Point to, AggExpr.Method m)
    throws InvalidRequestException {
    assert e != null;
    assert from != null;
    assert to != null;
    assert m != null;
    if(from.compareOrdered(to) == Incomparable$.MODULE$) {
      QueryUtils.throwExceptionResponse(
        "++ Assertion violation in buildAggregationChain: " + from +
          " is incomparable to " + to);
    }
    MeasureExpr aggChain = e;
    Point current = from;
    Order order = current.compareOrdered(to);
    while(order == LessThan$.MODULE$) {
      // Option.get assumes a step toward 'to' always exists while current is below it; if none is
      // found, it throws NoSuchElementException instead of looping forever.
      Point pInner = Helper.stepTo(aggChain, to, _env).get();
      aggChain = Helper.aggregateToLevel(aggChain, current, pInner, m);
      current = pInner;
      order = current.compareOrdered(to);
    }
    return aggChain;
  }
}
