/*
 * Merges filter dicers of a dice expression that sit over the same surface into one filter each.
 * rewriteDice asks partitionDicers to sort the dicers into a list that is kept as is and into
 * groups keyed by surface id. Only if some group has two or more members does it rebuild the dice,
 * with the kept dicers first and then one merged filter per group from addDicer. The groups map is
 * a LinkedHashMap, so merged filters follow the order in which each surface id was first seen.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.FilterExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.semantic.Point;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import scala.math.BigInt;

public class ReduceCommutativeDicerSets extends Rewrite
{
    public ReduceCommutativeDicerSets(Environment env)
    {
        super(env);
    }

    @Override
    protected MeasureExpr rewriteDice(MeasureExpr measExpr)
        throws InvalidRequestException
    {
        assert measExpr != null;
        DiceExpr dice = measExpr.getDice();
        Map<BigInt, List<MeasureExpr>> dicers =
            new LinkedHashMap<BigInt, List<MeasureExpr>>();
        List<MeasureExpr> noRelate = new ArrayList<MeasureExpr>();

        // No surface id occurred twice, so the original expression object is returned and the
        // dicer order is left untouched.
        if (!partitionDicers(dice, noRelate, dicers)) {
            return measExpr;
        }

        DiceExpr.Builder diceBuild = DiceExpr.newBuilder();
        diceBuild.setExpr(dice.getExpr());
        if (dice.hasIsDisjunction()) {
            diceBuild.setIsDisjunction(dice.getIsDisjunction());
        }
        // Kept dicers now come before every merged filter, so a rewrite also reorders the dicer
        // list. For example, [F1(s), K, F2(s)] becomes [K, F(s)], where F(s) holds the comparisons
        // of F1 followed by those of F2.
        diceBuild.addAllDicer(noRelate);

        for (List<MeasureExpr> ds : dicers.values()) {
            addDicer(diceBuild, ds);
        }

        // Only kind and dice are set on the new expression; nothing else from measExpr is carried
        // over.
        return MeasureExpr.newBuilder()
            .setKind(MeasureExpr.Kind.DICE)
            .setDice(diceBuild.build())
            .build();
    }

    /**
     * Add a new dicer to a dice expression under construction.
     * @param diceBuild dice expression under construction
     * @param ds list of dicers with the same surface expression
     */
    private void addDicer
    (
        DiceExpr.Builder diceBuild,
        List<MeasureExpr> ds
    )
    {
        if (ds.size() > 0) {
            FilterExpr.Builder filterBuild = null;
            for (MeasureExpr dExpr : ds) {
                assert dExpr.getKind().equals(MeasureExpr.Kind.FILTER);
                FilterExpr filter = dExpr.getFilter();
                if (filterBuild == null) {
                    filterBuild = FilterExpr.newBuilder();
                    filterBuild.setExpr(filter.getExpr());
                
                    // A lone filter keeps its own disjunction flag. A merged group takes the
                    // dice's flag instead; partitionDicers only grouped filters that have at most
                    // one comparison or whose flag (unset counting as false) matches the dice's,
                    // so every member with more than one comparison already carries that flag.
                    if (ds.size() == 1) {
                        if (filter.hasIsDisjunction()) {
                            filterBuild
                                .setIsDisjunction(filter.getIsDisjunction());
                        }
                    }
                    else if (diceBuild.hasIsDisjunction()) {
                        filterBuild.setIsDisjunction(diceBuild.getIsDisjunction());
                    }
                }
                // The first filter's child expression becomes the merged filter's child; every
                // member shares its surface id.
                filterBuild.addAllComparison(filter.getComparisonList());
            }
            diceBuild.addDicer(MeasureExpr.newBuilder()
                .setKind(MeasureExpr.Kind.FILTER)
                .setFilter(filterBuild.build()));
        }
    }

    private boolean partitionDicers
    (
        DiceExpr diceExpr,
        List<MeasureExpr> noRelate,
        Map<BigInt, List<MeasureExpr>> dicerLists
    )
    throws InvalidRequestException
    {
        // An unset flag counts as false, both here and for each filter below.
        boolean disj = diceExpr.hasIsDisjunction()
            ? diceExpr.getIsDisjunction()
            : false;
        Point basePoint = 
            AnalysisCompat.point(diceExpr.getExpr(), _env);

        List<MeasureExpr> list;
        boolean hasDups = false;

        for (MeasureExpr dice : diceExpr.getDicerList()) {
            if (!dice.getKind().equals(MeasureExpr.Kind.FILTER)) {
                list = noRelate;
            }
            else /* dice.getKind().equals(MeasureExpr.Kind.FILTER) */ {
                FilterExpr filExpr = dice.getFilter();
                boolean fDisj = filExpr.hasIsDisjunction()
                    ? filExpr.getIsDisjunction()
                    : false;
                // A filter is grouped only if it passes both tests: it has at most one comparison
                // or the same disjunction flag as the dice, and its child's point is >= the base
                // point as Point defines it. For example, under a conjunctive dice a disjunctive
                // filter with two comparisons stays out, while one with a single comparison may be
                // grouped.
                if ((fDisj != disj) && 
                    (filExpr.getComparisonList().size() > 1))
                {
                    list = noRelate;
                }
                else if (!AnalysisCompat.point(filExpr.getExpr(), _env)
                    .$greater$eq(basePoint)) {
                    list = noRelate;
                }
                else {
                    BigInt id =
                        AnalysisCompat.surfaceId(filExpr.getExpr(), _state);
                    if (!dicerLists.containsKey(id)) {
                        list = new Vector<MeasureExpr>();
                        dicerLists.put(id, list);
                    }
                    else {
                        list = dicerLists.get(id);
                        // A second dicer on a surface id already seen is what makes the rewrite
                        // worth doing; the first one alone sets nothing.
                        hasDups = true;
                    }
                }
            }
            list.add(dice);
        }

        return hasDups;
    }
}
