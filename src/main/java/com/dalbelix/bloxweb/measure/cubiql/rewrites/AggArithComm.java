/*
 * Rewrites a TOTAL aggregation over a two-operand multiplication so that only one operand is
 * aggregated and the other is multiplied outside the aggregation. An operand can move out when the
 * aggregation's point does not compare as greater than, or incomparable with, that operand's
 * point. The first operand is tried first. Any other method, inner kind or operator, or a case
 * where neither operand qualifies, returns the expression unchanged.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr.Method;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Op;
import com.dalbelix.bloxweb.measure.MeasureProtocol.OpExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.semantic.Point;
import com.dalbelix.common.relationship.GreaterThan$;
import com.dalbelix.common.relationship.Incomparable$;
import com.dalbelix.common.relationship.Order;

public class AggArithComm
  extends Rewrite
{
  public AggArithComm(Environment env) 
  {
    super(env);
  }

  /**
   * True when the scope's order against the expression's point is anything other than GreaterThan
   * or Incomparable.
   */
  private boolean exprCanBeLifted(MeasureExpr expr, 
                                  Point scope)
  {
    Order o = scope.compareOrdered(AnalysisCompat.point(expr, _env));
    return o != GreaterThan$.MODULE$ && o != Incomparable$.MODULE$;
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

    // consider only primitive aggregations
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

    // inner measure expr must be of arithmetic form
    if (!aggExpr.getKind().equals(MeasureExpr.Kind.OP))
    {
      return e;
    }

    OpExpr op = aggExpr.getOp();
    Op.Kind opKind = op.getOp().getKind();
    // Only MULTIPLY continues past this test.
    if (opKind != Op.Kind.MULTIPLY || 
        opKind == Op.Kind.DIVIDE)
    {
      return e;
    }

    // Point of the whole aggregation, against which each operand is checked for lifting.
    Point aggScope = AnalysisCompat.point(e, _env);
    MeasureExpr arg0 = op.getExpr(0);
    MeasureExpr arg1 = op.getExpr(1);

    // check which argument can be lifted (if any)
    if (exprCanBeLifted(arg0, aggScope))
    {
      // Example: TOTAL(a * b) with a liftable becomes a * TOTAL(b). The aggregation keeps its
      // method and groupings, and only its inner expression is replaced by the second operand.
      return MeasureExpr.newBuilder()
      .setKind(MeasureExpr.Kind.OP)
        .setOp(op.toBuilder()
               .setExpr(1, MeasureExpr.newBuilder()
                        .setKind(MeasureExpr.Kind.AGGREGATION)
                        .setAggregation(
                          agg.toBuilder().setExpr(arg1))))
        .build();       
    }
    else if (exprCanBeLifted(arg1, aggScope))
    {
      return  MeasureExpr.newBuilder()
      .setKind(MeasureExpr.Kind.OP)
        .setOp(op.toBuilder()
               .setExpr(0, MeasureExpr.newBuilder()
                        .setKind(MeasureExpr.Kind.AGGREGATION)
                        .setAggregation(
                          agg.toBuilder().setExpr(arg0))))
        .build();       
    }
    else
    {
      return e;
    }
  }
}
