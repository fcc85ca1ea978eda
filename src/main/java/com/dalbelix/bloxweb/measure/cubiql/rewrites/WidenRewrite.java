/*
 * Moves widen nodes upward through operators, dice dicers and aggregations so that adjacent widens
 * can be merged and redundant ones dropped. A widen's target point is read from its intersection
 * field, converted with the inherited _state, and compared with the point of the expression it
 * wraps. When that target is at or above the wrapped expression's point, the widen has no effect
 * and is removed. Two widens in a row become one whose target is the greatest lower bound of both.
 * Each method returns the input expression itself when it finds nothing to change.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.OpExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.WidenExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.cubiql.ProtobufConversion;
import com.dalbelix.bloxweb.measure.semantic.Point;
import com.dalbelix.common.relationship.Equals$;
import com.dalbelix.common.relationship.GreaterThan$;
import com.dalbelix.common.relationship.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrite rule that pushes widens to upper levels, so they can
 * then be merged or canceled out (as necessary).
 */
public class WidenRewrite extends Rewrite {

  public WidenRewrite(Environment env) { super(env); }

  @Override
  protected MeasureExpr rewriteOp(MeasureExpr expr)
    throws InvalidRequestException {
    assert expr != null;

    OpExpr op = expr.getOp();
    List<MeasureExpr> exprs = new ArrayList<MeasureExpr>();
    // Starts at top so the first widen's point becomes the bound; if it is still top after the
    // loop, no operand had a leading widen, or only widens to top, and nothing changes.
    Point lowerPoint = Point.top();

    // Look for any leading widens on the arguments of this op.
    for(MeasureExpr operand : op.getExprList()) {
      if(operand.getKind() == MeasureExpr.Kind.WIDEN) {
        WidenExpr w = operand.getWiden();
        Point wPoint = Point.of(ProtobufConversion.convert(w.getInter(), _state), _env.premodel());

        // Operands widened to points A and B give a single widen to A glb B around the whole
        // operation, with each operand's own widen removed.
        lowerPoint = wPoint.glb(lowerPoint);
        exprs.add(w.getExpr());
      } else
        exprs.add(operand);
    }

    if(lowerPoint.equals(Point.top()))
      return expr; // Just propagate up.
    // The operator is rebuilt over the unwrapped operands in their original order, and the single
    // widen is placed on top so a later pass can merge or cancel it.
    MeasureExpr wide = MeasureExpr.newBuilder()
      .setKind(MeasureExpr.Kind.OP)
      .setOp(op.toBuilder().clearExpr().addAllExpr(exprs))
      .build();
    MeasureExpr narrow = MeasureExpr.newBuilder()
      .setKind(MeasureExpr.Kind.WIDEN)
      .setWiden(WidenExpr.newBuilder()
        .setExpr(wide)
        .setInter(ProtobufConversion.convert(lowerPoint.intersection()))).build();

    return narrow;
  }

  @Override
  protected MeasureExpr rewriteWiden(MeasureExpr expr)
    throws InvalidRequestException {
    assert expr != null;

    WidenExpr widen = expr.getWiden();
    Point widenPoint = Point.of(ProtobufConversion.convert(widen.getInter(), _state), _env.premodel());
    MeasureExpr widened = widen.getExpr();
    Point widenedPoint = AnalysisCompat.point(widened, _env);
    // A widen whose target is greater than or equal to the wrapped expression's point adds
    // nothing, so only the wrapped expression is kept.
    Order inter = widenPoint.compareOrdered(widenedPoint);

    // Must become the identity: widened expr.
    if(inter == GreaterThan$.MODULE$ || inter == Equals$.MODULE$)
      return widened;
    else if(widened.getKind() == MeasureExpr.Kind.WIDEN) {
      // Two widens in a row.
      WidenExpr innerWiden = widened.getWiden();
      Point innerPoint =
        Point.of(ProtobufConversion.convert(innerWiden.getInter(), _state), _env.premodel());
      // The outer widen is dropped and the inner one is given the greatest lower bound of both
      // targets, so the inner widen's wrapped expression is kept as it is.
      Point merged = widenPoint.glb(innerPoint);
      return MeasureExpr.newBuilder()
        .setKind(MeasureExpr.Kind.WIDEN)
        .setWiden(innerWiden.toBuilder()
          .setInter(ProtobufConversion.convert(merged.intersection()))).build();
    } else
      return expr;
  }

  @Override
  protected MeasureExpr rewriteDice(MeasureExpr expr)
    throws InvalidRequestException {
    assert expr != null;

    // The point of the whole dice expression decides which dicer widens can be removed: a dicer
    // whose unwrapped point is at or below it gets its widen dropped.
    Point mainPoint = AnalysisCompat.point(expr, _env);
    DiceExpr dice = expr.getDice();
    List<MeasureExpr> localDicer = new ArrayList<MeasureExpr>();
    boolean widenFound = false;

    for(MeasureExpr d : dice.getDicerList()) {
      if(d.getKind() == MeasureExpr.Kind.WIDEN) {
        // Look for a leading widen to slash.
        MeasureExpr w = d.getWiden().getExpr();
        Point widenPoint = AnalysisCompat.point(w, _env);
        Order inter = mainPoint.compareOrdered(widenPoint);
        if(inter == GreaterThan$.MODULE$ || inter == Equals$.MODULE$) {
          localDicer.add(w);
          widenFound = true;
        } else
          localDicer.add(d);
      } else
        localDicer.add(d);
    }

    // A new dice is built only when at least one widen was removed; otherwise the input is
    // returned so the caller sees no change.
    if(widenFound)
      return MeasureExpr.newBuilder()
        .setKind(MeasureExpr.Kind.DICE)
        .setDice(dice.toBuilder().clearDicer().addAllDicer(localDicer)).build();
    else
      return expr;
  }

  @Override
  protected MeasureExpr rewriteAggregation(MeasureExpr expr)
    throws InvalidRequestException {
    assert expr != null;

    Point aggPoint = AnalysisCompat.point(expr, _env);
    AggExpr aggExpr = expr.getAggregation();
    MeasureExpr inner = aggExpr.getExpr();

    if(inner.getKind() != MeasureExpr.Kind.WIDEN)
      return expr;
    else {
      WidenExpr widen = inner.getWiden();
      MeasureExpr widened = widen.getExpr();
      Point widenPoint = Point.of(ProtobufConversion.convert(widen.getInter(), _state), _env.premodel());
      Point widenedPoint = AnalysisCompat.point(widened, _env);

      // The swap needs strict ordering widen target > aggregation point > widened point; it yields
      // widen(aggregate(x)) with the same target, moving the widen above the aggregation.
      if(widenPoint.compareOrdered(aggPoint) == GreaterThan$.MODULE$ &&
         aggPoint.compareOrdered(widenedPoint) == GreaterThan$.MODULE$) {
        return MeasureExpr.newBuilder()
          .setKind(MeasureExpr.Kind.WIDEN)
          .setWiden(widen.toBuilder()
            .setExpr(MeasureExpr.newBuilder()
              .setKind(MeasureExpr.Kind.AGGREGATION)
              .setAggregation(aggExpr.toBuilder()
                            .setExpr(widen.getExpr()))))
          .build();
      }
    }

    // Couldn't rewrite this guy.
    return expr;
  }

}
