package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.FilterExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr.Kind;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;

/**
 * Collects sequences of "filter"s into only one "filter", if possible.
 * Similarly for "dice".
 * The semantics is kept the same in both cases.
 * (Can we also do the same for drill downs if they agregate using the
 * same aggregation function, even if the whole dimension is not dropped?)
 */
public class FlattenFilterDiceChains extends Rewrite {

    public FlattenFilterDiceChains(Environment env) {
        super(env);
    }

    @Override
    protected MeasureExpr rewriteFilter(MeasureExpr expr)
            throws InvalidRequestException {
        FilterExpr filter = expr.getFilter();
        // Only a filter directly wrapping another filter is merged. Merging keeps the inner
        // comparisons first, then the outer ones.
        if (filter.getExpr().getKind() != Kind.FILTER)
            return expr;
        if (filter.hasIsDisjunction()
            && filter.getIsDisjunction()
            && filter.getComparisonCount() > 1)
            // An outer disjunctive filter with more than one comparison
            // cannot be flattened.
            return expr;
        if ((! AnalysisCompat.isMaterialized(expr, _env))
            && AnalysisCompat.isMaterialized(filter.getExpr(), _env))
            // A materialized inner filter is not merged into a
            // non-materialized outer one.
            return expr;
        FilterExpr filterF = filter.getExpr().getFilter();
        if (filterF.hasIsDisjunction()
            && filterF.getIsDisjunction()
            && filterF.getComparisonCount() > 1)
            // An innermost disjunctive filter with more than one
            // comparison cannot be flattened either.
            return expr;
        // The merged filter has no disjunction flag set. This is valid because the checks above
        // leave only conjunctive filters or filters with a single comparison, where and/or make no
        // difference.
        FilterExpr.Builder fb =
            FilterExpr.newBuilder().setExpr(filterF.getExpr());
        fb.addAllComparison(filterF.getComparisonList());
        fb.addAllComparison(filter.getComparisonList());
        return MeasureExpr.newBuilder().setKind(Kind.FILTER)
            .setFilter(fb.build()).build();
    }

    @Override
    protected MeasureExpr rewriteDice(MeasureExpr expr)
            throws InvalidRequestException {
        DiceExpr dice = expr.getDice();
        // Same merge for dice: the inner dicers come first, then the outer ones, and the result
        // has no disjunction flag.
        if (dice.getExpr().getKind() != Kind.DICE)
            return expr;
        if (dice.hasIsDisjunction()
            && dice.getIsDisjunction()
            && dice.getDicerCount() > 1)
            // An outer disjunctive dice with more than one dicer
            // cannot be flattened.
            return expr;
        // Merging would remove the inner dice node, and with it the materialized intermediate.
        if ((! AnalysisCompat.isMaterialized(expr, _env))
            && AnalysisCompat.isMaterialized(dice.getExpr(), _env))
            // A materialized inner dice is not merged into a
            // non-materialized outer one.
            return expr;
        DiceExpr diceF = dice.getExpr().getDice();
        if (diceF.hasIsDisjunction()
            && diceF.getIsDisjunction()
            && diceF.getDicerCount() > 1)
            // An innermost disjunctive dice with more than one
            // dicer cannot be flattened either.
            return expr;
        DiceExpr.Builder db = DiceExpr.newBuilder().setExpr(diceF.getExpr());
        db.addAllDicer(diceF.getDicerList());
        db.addAllDicer(dice.getDicerList());
        return MeasureExpr.newBuilder().setKind(Kind.DICE)
            .setDice(db.build()).build();
    }

}
