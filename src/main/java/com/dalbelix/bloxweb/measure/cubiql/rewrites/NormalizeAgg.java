/*
 * Replaces an aggregation with something simpler when its child already sits at the aggregation's
 * point, or at top. rewriteAggregation first computes the points of the child and of the whole
 * expression. It keeps the expression as it is for non-primitive methods and for any SLIDE
 * grouping. When the points are equal, a COUNT over a functional or position-only child becomes a
 * DICE built around a literal 1. When the points are equal or the child is top, a functional child
 * under an identity-like primitive replaces the aggregation. Any other case returns the input
 * expression.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr.Grouping;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr.Method.Primitive;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr.Kind;
import com.dalbelix.bloxweb.measure.MeasureProtocol.WidenExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.cubiql.ProtobufConversion;
import com.dalbelix.bloxweb.measure.parser.CubiQLUtil;
import com.dalbelix.bloxweb.measure.semantic.Point;
import com.dalbelix.bloxweb.measure.semantic.Types.Boolean$;
import com.dalbelix.bloxweb.measure.semantic.Types.T;
import com.dalbelix.common.relationship.Equals$;
import com.dalbelix.common.relationship.Order;

import scala.Option;

/**
 * <p>Normalizes away aggregations (without slide groupings) over a measure
 *    expression whose point equals the aggregation's point, or is top.
 *    In that case, the aggregation can be replaced by:</p>
 * <ul>
 *   <li><code>expr:[dice:one,(expr)]</code> if <code>agg=COUNT</code>
 *       (equal points only)
 *   <li><code>expr</code> if <code>agg</code> acts as identity on a single
 *       value (TOTAL, MAX, MIN, COLLECT)
 * </ul>
 *
 */
public class NormalizeAgg extends Rewrite {

  public NormalizeAgg(Environment env) { super(env); }

  @Override
  protected MeasureExpr rewriteAggregation(MeasureExpr expr) 
      throws InvalidRequestException {
    assert expr != null;

    AggExpr aggExpr = expr.getAggregation();
    MeasureExpr childExpr = aggExpr.getExpr();
    AggExpr.Method method = aggExpr.getMethod();

    Point childPcd = AnalysisCompat.point(childExpr, _env);
    Point aggPcd = AnalysisCompat.point(expr, _env);

    // Only primitive methods are examined, so any other kind of method leaves the aggregation in
    // place.
    if (!method.hasPrimitive()) {
      return expr;
    }

    // rewriting groups into dices is only valid for "map", not for "slide"
    for (Grouping grouping : aggExpr.getGroupingList()) {
      if (grouping.getKind() == Grouping.Kind.SLIDE) {
        return expr;
      }
    }

    Primitive primAgg = method.getPrimitive();

    boolean isFunctional = AnalysisCompat.isFunctional(childExpr, _env);
    boolean isOnlyPositional = AnalysisCompat.isPositionOnly(childExpr, _env);

    Option<T> typeOpt = AnalysisCompat.typeOf(childExpr, _env);

    // Only Equals is tested on this Order, and a top child point is handled in a separate branch.
    Order pcdComparison = childPcd.compareOrdered(aggPcd);

    if (pcdComparison == Equals$.MODULE$) {
      if ((isFunctional || isOnlyPositional) && primAgg == Primitive.COUNT) {
        // Builds a literal 1, widened over the intersection of childPcd and then diced by the
        // child itself, so the COUNT is replaced without reading the child's values.
        return MeasureExpr.newBuilder()
            .setKind(Kind.DICE)
            .setDice(DiceExpr.newBuilder()
                .setExpr(MeasureExpr.newBuilder()
                    .setKind(Kind.WIDEN)
                    .setWiden(WidenExpr.newBuilder()
                        .setExpr(MeasureExpr.newBuilder()
                            .setKind(Kind.LITERAL)
                            .setLiteral(CubiQLUtil.buildScalarLiteralExpr(
                                CubiQLUtil.intScalar(1))))
                        .setInter(
                            ProtobufConversion.convert(childPcd.intersection()))))
                .addDicer(childExpr))
            .build();
      } else if (isFunctional && actsAsIdentityOnSingleton(primAgg, typeOpt.get())) {
        // Because && short-circuits, typeOpt.get() runs only for a functional child, and
        // Option.get throws NoSuchElementException if typeOf found no type.
        return childExpr;
      }
    } else if (childPcd.isTop()) {
      if (isFunctional && actsAsIdentityOnSingleton(primAgg, typeOpt.get())) {
        return childExpr;
      }
    }

    return expr;
  }

  /**
   * TOTAL, MAX and MIN qualify on numeric types, MAX and MIN also qualify on Boolean, and COLLECT
   * qualifies on any type; for example, TOTAL over a Boolean child returns false and the
   * aggregation is kept.
   */
  private boolean actsAsIdentityOnSingleton(Primitive primAgg, T type) {
    return ((primAgg == Primitive.TOTAL || 
             primAgg == Primitive.MAX || 
             primAgg == Primitive.MIN) && 
            type.isNumeric()) ||
           ((primAgg == Primitive.MAX || 
             primAgg == Primitive.MIN) && 
            type.equals(Boolean$.MODULE$)) ||
           primAgg == Primitive.COLLECT;           
  }
}
