/*
 * Moves a TOTAL aggregation inside a filter that drops zero values, turning TOTAL(x filtered by !=
 * 0) into TOTAL(x) filtered by the same comparison. The rewrite applies only when the filter has
 * exactly one comparison, that comparison is NOT_EQUALS against an expression Helper.isZero
 * accepts, and the aggregation's point is not greater than or incomparable with that expression's
 * point. Otherwise the expression is returned unchanged.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr.Method;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Comparison;
import com.dalbelix.bloxweb.measure.MeasureProtocol.FilterExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.cubiql.Helper;
import com.dalbelix.common.relationship.GreaterThan$;
import com.dalbelix.common.relationship.Incomparable$;
import com.dalbelix.common.relationship.Order;

public class AggFilterComm
  extends Rewrite
{
  public AggFilterComm(Environment env) 
  {
    super(env);
  }

  @Override
  protected MeasureExpr
    rewriteAggregation(MeasureExpr e)
    throws InvalidRequestException
  {
    assert e.getKind().equals(MeasureExpr.Kind.AGGREGATION);
    AggExpr agg = e.getAggregation();
    MeasureExpr aggExpr = agg.getExpr();
    Method method = agg.getMethod();

    if (!method.hasPrimitive())
    {
      return e;
    }

    // for this rewrite to be valid, the aggregation must be one that applies
    // to each argument individually from the inside (i.e., TOTAL)
    if (method.getPrimitive() != Method.Primitive.TOTAL)
    {
      return e;
    }

    // If the aggregation is performed over a filter expr on the default value
    if (!aggExpr.getKind().equals(MeasureExpr.Kind.FILTER))
    {
      return e;
    }

    FilterExpr f = aggExpr.getFilter();
    if (f.getComparisonCount() != 1)
    {
      return e;
    }

    Comparison comp = f.getComparison(0);
    if (comp.getOp() != Comparison.Kind.NOT_EQUALS)
    {
      return e;
    }

    if (!Helper.isZero(comp.getExpr()))
    {
      return e;
    }
    // The comparison will be applied to the aggregated result, so the aggregation's point is
    // checked against the compared-to value's point.
    Order o = AnalysisCompat.point(e, _env)
      .compareOrdered(AnalysisCompat
                      .point(comp.getExpr(), _env));

    if ( o == GreaterThan$.MODULE$ || o == Incomparable$.MODULE$)
    {
      return e;
    }

    // The filter keeps its comparison list and other fields, and only its inner expression becomes
    // the aggregation. That aggregation keeps its method and groupings but now reads the
    // unfiltered f.getExpr().
    return  MeasureExpr.newBuilder()
      .setKind(MeasureExpr.Kind.FILTER)
      .setFilter(f.toBuilder()
                 .setExpr(MeasureExpr.newBuilder()
                          .setKind(MeasureExpr.Kind.AGGREGATION)
                          .setAggregation(agg.toBuilder()
                                          .setExpr(f.getExpr())))
                )
      .build();
    
  }
}
