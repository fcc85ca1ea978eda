package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.cubiql.Helper;
import com.dalbelix.bloxweb.measure.semantic.Point;

/**
 * Collapses an aggregation directly over another aggregation with the same total, min, max or
 * collect method into one aggregation of the inner child, straight to the outer point.
 */
public class RewindAggregations extends AggregationRewriting
{
    private final boolean _force;

    public RewindAggregations(Environment env, boolean force)
    {
        super(env);   
        _force = force;
    }

    protected MeasureExpr rewriteAggregation(MeasureExpr measExpr)
        throws InvalidRequestException
    {
        assert measExpr != null;

        // Materialized aggregations are left alone unless the rewrite is forced.
        if (!_force && AnalysisCompat.isMaterialized(measExpr, _env)) {
            return measExpr;
        }

        AggExpr aggExpr = measExpr.getAggregation();
        AggExpr.Method method = aggExpr.getMethod();
        MeasureExpr child = aggExpr.getExpr();
        if (child.getKind() != MeasureExpr.Kind.AGGREGATION) {
            return measExpr;
        }

        AggExpr innerAgg = child.getAggregation();
        // Only nested aggregations with the same method are merged, and only for methods whose
        // result over partial results is their result (a count of counts is not a count). Any
        // other method pair is left unchanged.
        if (!method.equals(innerAgg.getMethod()) || !method.hasPrimitive()) {
            return measExpr;
        }
        switch (method.getPrimitive()) {
            case TOTAL: case MIN: case MAX: case COLLECT:
                break;
            default:
                return measExpr;
        }
        // A slide grouping on either aggregation is enough to leave them as they are.
        for (AggExpr.Grouping g : aggExpr.getGroupingList()) {
            if (g.getKind() == AggExpr.Grouping.Kind.SLIDE) return measExpr;
        }
        for (AggExpr.Grouping g : innerAgg.getGroupingList()) {
            if (g.getKind() == AggExpr.Grouping.Kind.SLIDE) return measExpr;
        }

        MeasureExpr innerExpr = innerAgg.getExpr();
        
        Point finalPoint = AnalysisCompat.point(measExpr, _env);
        Point innerPoint = AnalysisCompat.point(innerExpr, _env);
        
        // innerPoint is the point of the expression below both aggregations. finalPoint is the
        // outer aggregation's result.
        return Helper.aggregateToLevel(innerExpr, innerPoint, finalPoint, method);
    }
}
