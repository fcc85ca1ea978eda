/*
 * Pushes a dice one step inward past the outermost node of its operand, so the dice ends up nearer
 * the leaves. Materialized operands are left alone. For an aggregation, only dicers whose point is
 * not disjoint from it move inside. For a filter, the whole dice goes to the filtered expression
 * and each comparison gets the dicers that overlap it. Demote, drop and cast simply swap places
 * with the dice. An op gets a copy of the dice on every argument when all argument points are
 * equal. Other operand kinds are returned unchanged.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.CastExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Comparison;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DemoteExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DropExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.FilterExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.OpExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.semantic.Point;
import com.dalbelix.common.relationship.Equals$;
import com.dalbelix.common.relationship.GreaterThan$;
import com.dalbelix.common.relationship.Incomparable$;
import com.dalbelix.common.relationship.Order;

import java.util.ArrayList;
import java.util.List;

public class DiceSinker
    extends Rewrite
{
    public DiceSinker(Environment env)
    {
        super(env);
    }

    @Override
    protected MeasureExpr rewriteDice(MeasureExpr expr)
        throws InvalidRequestException
    {
        DiceExpr dice = expr.getDice();
        MeasureExpr e = dice.getExpr();

        if (AnalysisCompat.isMaterialized(e, _env)) {
            // already materialized, don't rewrite
            return expr;
        }

        if (e.getKind().equals(MeasureExpr.Kind.AGGREGATION)) {
            // e.g. AGG(dice(fo[=a] da[=b][(m)],[da]), foAggMethod)
            // =>  find disjoint point of agg expr, so we can dice over it
            // AGG(dice(fo[=a] da[=b](m), foAggMethod),[da])
            Point ep = AnalysisCompat.point(e, _env);
            List<MeasureExpr> disjoint = new ArrayList<MeasureExpr>();
            List<MeasureExpr> intersects = new ArrayList<MeasureExpr>();
            for(MeasureExpr dicer : dice.getDicerList()) {
                Point dp = AnalysisCompat.point(dicer, _env);

                // A dicer counts as disjoint when the aggregation's point compares GreaterThan or
                // Incomparable to the dicer's point; every other order, Equals included, puts it
                // in intersects.
                Order order = ep.compareOrdered(dp);
                if (order == GreaterThan$.MODULE$ ||
                    order == Incomparable$.MODULE$) {
                    disjoint.add(dicer);
                } else
                    intersects.add(dicer);
            }
            // Nothing would move inside, so the expression is kept as it is.
            if(intersects.isEmpty())
                return expr;
            // With disjoint dicers left over and the disjunction flag set, the split below is not
            // attempted and the dice stays whole.
            if(!disjoint.isEmpty() && dice.hasIsDisjunction() && dice.getIsDisjunction())
                // NB: it is possible to push this dice down under
                // certain conditions; e.g., dicing [year=2012] [(fo)]
                // can be pushed down since they are mutually exclusive
                // (i.e. a single fo will never show up in both the
                // current year 2012 as well as in another year).
                return expr;
            AggExpr agg = e.getAggregation();
            MeasureExpr egg = agg.getExpr();
            // The inner dice comes from dice.toBuilder(), so it keeps the dice's other fields,
            // such as the disjunction flag, but holds only the intersecting dicers and the
            // aggregation's operand.
            MeasureExpr.Builder dicedAgg =
                MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.DICE).
                setDice(dice.toBuilder().clearDicer().setExpr(egg).
                        addAllDicer(intersects));
            // swapped keeps expr's other fields while turning it into the aggregation over the
            // diced operand.
            MeasureExpr swapped = expr.toBuilder().clearDice().
                setKind(MeasureExpr.Kind.AGGREGATION).
                setAggregation(agg.toBuilder().setExpr(dicedAgg)).build();
            // Disjoint dicers are applied again above the new aggregation: dice(agg(dice(x,
            // intersects)), disjoint).
            if(!disjoint.isEmpty())
                return MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.DICE).
                    setDice(dice.toBuilder().clearDicer().setExpr(swapped).
                            addAllDicer(disjoint)).build();
            // With no disjoint dicers, the aggregation simply replaces the dice.
            return swapped;
        } else if (e.getKind().equals(MeasureExpr.Kind.FILTER)) {
            // e.g. dice(fil(m, m1[[lag(week) fo[=a]] > m], true), fo[=b])
            // => fil(m, m1[[lag(week)] dice(fo[=a],fo[=b])] > m], true)
            FilterExpr filter = e.getFilter();
            List<Comparison> comparisons = new ArrayList<Comparison>();
            for(Comparison comparison : filter.getComparisonList()) {
                MeasureExpr cExpr = comparison.getExpr();
                // todo: handle Mexpr options inside correlate
                Point cp = AnalysisCompat.point(cExpr, _env);
                List<MeasureExpr> dicers = new ArrayList<MeasureExpr>();
                for(MeasureExpr dicer : dice.getDicerList()) {
                    Point dp = AnalysisCompat.point(dicer, _env);
                    // A comparison receives only the dicers whose point is not disjoint from the
                    // point of its expression; when none overlap, the comparison is kept
                    // unchanged.
                    if(!cp.disjoint(dp))
                        dicers.add(dicer);
                }
                if (!dicers.isEmpty()) { 
                    comparisons.add(comparison.toBuilder().
                                    setExpr(MeasureExpr.newBuilder().
                                            setKind(MeasureExpr.Kind.DICE).
                                            setDice(DiceExpr.newBuilder().
                                                    setExpr(cExpr).
                                                    addAllDicer(dicers))).build());
                } else
                    comparisons.add(comparison);
            }
            // The filtered expression itself gets the full dice with all its dicers, and the
            // comparisons are replaced by the rebuilt list in the same order.
            return MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.FILTER).
                setFilter(filter.toBuilder().clearComparison().setExpr(
                              MeasureExpr.newBuilder().
                              setKind(MeasureExpr.Kind.DICE).
                              setDice(dice.toBuilder().
                                      setExpr(filter.getExpr()))).
                          addAllComparison(comparisons)).build();
        } else if (e.getKind().equals(MeasureExpr.Kind.DEMOTE)) {
            // e.g. dice(demote(m,[dateDim], [(pc)]), [day=18Dec2012])
            // => demote(dice(m, [day=18Dec2012]), [dateDim], [year,(pc)])
            DemoteExpr demote = e.getDemote();
            // Demote, drop and cast are handled the same way: the wrapper keeps its other fields,
            // and the dice, with all its fields, moves under it onto the wrapped expression.
            return MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.DEMOTE).
                setDemote(demote.toBuilder().
                          setExpr(MeasureExpr.newBuilder().
                                  setKind(MeasureExpr.Kind.DICE).
                                  setDice(dice.toBuilder().
                                          setExpr(demote.getExpr())))).build();
        } else if (e.getKind().equals(MeasureExpr.Kind.DROP)) {
            DropExpr drop = e.getDrop();
            return MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.DROP).
                setDrop(drop.toBuilder().
                        setExpr(MeasureExpr.newBuilder().
                                setKind(MeasureExpr.Kind.DICE).
                                setDice(dice.toBuilder().setExpr(drop.getExpr())))).build();
        } else if (e.getKind().equals(MeasureExpr.Kind.CAST)) {
            //e.g. dice(cast(m), [day=18Dec2012]) =>  cast(dice(m, [day=18Dec2012]))
            CastExpr cast = e.getCast();
            return MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.CAST).
                setCast(cast.toBuilder().
                        setExpr(MeasureExpr.newBuilder().
                                setKind(MeasureExpr.Kind.DICE).
                                setDice(dice.toBuilder().setExpr(cast.getExpr())))).build();
        } else if (e.getKind().equals(MeasureExpr.Kind.OP)) {
            OpExpr op = e.getOp();
            Point opPoint = null;
            for(MeasureExpr arg : op.getExprList()) {
                Point argPoint = AnalysisCompat.point(arg, _env);
                // Every argument's point must compare Equals to the first argument's point, and a
                // single mismatch leaves expr unchanged. An op with no arguments passes this check
                // and is rebuilt with none.
                if(opPoint == null)
                    opPoint = argPoint;
                else {
                    // todo:  try to relax the requirement to include all args
                    if(opPoint.compareOrdered(argPoint) != Equals$.MODULE$)
                        return expr;
                }
            }
            OpExpr.Builder opBuilder = op.toBuilder().clearExpr();
            for(MeasureExpr arg : op.getExprList()) {
                // Each argument gets its own copy of the full dice, built fresh from
                // dice.toBuilder() on each iteration.
                DiceExpr.Builder diceBuilder = dice.toBuilder().clearExpr();
                opBuilder.addExpr(MeasureExpr.newBuilder().
                                  setKind(MeasureExpr.Kind.DICE).
                                  setDice(diceBuilder.setExpr(arg)));
            }
            // e.g. dice(op(add, m1[a=1], m2[b=2]), [day=18Dec2012]) =>
            // op(add, dice(m1[a=1], [day=18Dec2012]),
            //     dice(m2[b=2], [day=18Dec2012]))
            return MeasureExpr.newBuilder().
                setKind(MeasureExpr.Kind.OP).setOp(opBuilder).build();
        }
        
        // Aggregations, filters, demotes, drops, casts and ops are handled above; any other
        // operand kind leaves the dice where it is.
        return expr;
    }
}
