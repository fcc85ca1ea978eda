/*
 * Rewrites an aggregation with a primitive method whose operand is a two-part override into
 * aggregations over the override's parts. TOTAL and COUNT are handled separately. Every other
 * method, every non-override operand and every override without exactly two parts is returned
 * unchanged. Each new aggregation is built from agg.toBuilder(), so it keeps the original method
 * and groupings and only swaps the aggregated expression.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr.Method.Primitive;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DifferenceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DropExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Op;
import com.dalbelix.bloxweb.measure.MeasureProtocol.OpExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.OverrideExpr;
import com.dalbelix.bloxweb.measure.parser.CubiQLUtil;

public class AggOverrideComm
    extends Rewrite
{
    public AggOverrideComm(Environment env)
    {
        super(env);
    }

    @Override
    protected MeasureExpr rewriteAggregation(MeasureExpr expr)
        throws InvalidRequestException
    {
        // Only aggregation expressions may reach this method; the assert checks that only when
        // assertions are enabled.
        assert expr.getKind().equals(MeasureExpr.Kind.AGGREGATION);

        AggExpr agg = expr.getAggregation();

        MeasureExpr aggOverExpr = agg.getExpr();

        AggExpr.Method method = agg.getMethod();
    
        if (!method.hasPrimitive()) {
            // not a primitive aggregation method
            return expr;
        }

        Primitive p = method.getPrimitive();

        if (!aggOverExpr.getKind().equals(MeasureExpr.Kind.OVERRIDE)) {
            return expr;
        }

        OverrideExpr overExpr = aggOverExpr.getOverride();

        if (overExpr.getExprCount() != 2) {
            return expr;
        }

        // Parts are taken by position: index 0 is used as coverExpr and index 1 as overriderExpr.
        MeasureExpr coverExpr = overExpr.getExpr(0);
        MeasureExpr overriderExpr = overExpr.getExpr(1);

        if (p == AggExpr.Method.Primitive.TOTAL) {
            // For TOTAL, minus aggregates the overrider diced by the cover expression.
            MeasureExpr minusCoverExpr = 
                MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.DICE).
                setDice(DiceExpr.newBuilder().setExpr(overriderExpr).
                        addDicer(coverExpr)).build();
            
            MeasureExpr minus = 
                MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.AGGREGATION).
                setAggregation(agg.toBuilder().setExpr(minusCoverExpr)).build();

            // total joins the separate aggregations of cover and overrider with
            // CubiQLUtil.addOuter; the same total object is used twice in the result below.
            MeasureExpr total = 
                CubiQLUtil.addOuter(
                    MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.AGGREGATION).
                    setAggregation(agg.toBuilder().setExpr(coverExpr)).build(),
                    MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.AGGREGATION).
                    setAggregation(agg.toBuilder().setExpr(overriderExpr)).build()).build();
            
            // Result shape: override(op(SUBTRACT, total, minus), total). Its outer kind is
            // OVERRIDE, not AGGREGATION, so this method does not match the result itself.
            return MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.OVERRIDE).
                setOverride(OverrideExpr.newBuilder().
                            addExpr(MeasureExpr.newBuilder().
                                    setKind(MeasureExpr.Kind.OP).
                                    setOp(OpExpr.newBuilder().
                                          setOp(Op.newBuilder().
                                                setKind(Op.Kind.SUBTRACT)).
                                          addExpr(total).
                                          addExpr(minus))).
                            addExpr(total)).build();
        }

        // For COUNT, the overrider is differenced against drop(cover) and that difference is
        // aggregated. The result is addOuter(agg(cover), agg(difference(overrider, drop(cover)))).
        if (p == AggExpr.Method.Primitive.COUNT) {
            MeasureExpr difference =
                MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.DIFFERENCE).
                setDifference(DifferenceExpr.newBuilder().
                              setLeft(overriderExpr).
                              setRight(
                                       MeasureExpr.newBuilder().
                                       setKind(MeasureExpr.Kind.DROP).
                                       setDrop(DropExpr.newBuilder().
                                               setExpr(coverExpr)))).build();

            MeasureExpr a =
                MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.AGGREGATION).
                setAggregation(agg.toBuilder().setExpr(coverExpr)).build();

            MeasureExpr b =
                MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.AGGREGATION).
                setAggregation(agg.toBuilder().setExpr(difference)).build();
            
            return CubiQLUtil.addOuter(a, b).build();
        }

        return expr;
    }
}
