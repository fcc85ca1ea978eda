/*
 * Flattens a composite of filter expressions into a single filter over the first member's child
 * expression. Its comparison list is the concatenation, in order, of every member's comparisons,
 * and no disjunction flag is set on the result.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.FilterExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;

public class ReduceCommutativeFilterSet extends OptimizeCommutativeFilterSet
{
    public ReduceCommutativeFilterSet(Environment environment)
    {
        super(environment);
    }

    protected MeasureExpr optimize(MeasureExpr measExpr)
        throws InvalidRequestException
    {
        FilterExpr.Builder filBuild = FilterExpr.newBuilder();
        MeasureExpr childExpr = null;

        for (MeasureExpr m : measExpr.getComposite().getExprList()) {
            assert (m.getKind() == MeasureExpr.Kind.FILTER);
            FilterExpr filExpr = m.getFilter();
            // The merged filter carries no disjunction flag, so each input must either not be
            // disjunctive or have at most one comparison.
            assert ( !(filExpr.hasIsDisjunction() && filExpr.getIsDisjunction()) ) ||
                ( filExpr.getComparisonCount() <= 1 );

            // Later members' child expressions are neither compared with the first nor kept.
            if (childExpr == null) {
                childExpr = filExpr.getExpr();
            }
            filBuild.addAllComparison(filExpr.getComparisonList());
        }
                
        filBuild.setExpr(childExpr);
        return MeasureExpr.newBuilder()
            .setKind(MeasureExpr.Kind.FILTER)
            .setFilter(filBuild.build())
            .build();
    }
}
