/*
 * Normalizes an aggregation's groupings against the model and the point of the aggregated
 * expression. Each grouping's dimension is looked up by its dimension name, or by its label when
 * it has none. Groupings naming the dimension's default hierarchy lose the hierarchy, vacuous MAP
 * groupings are dropped, and the rest are kept. When anything changed, the aggregation is rebuilt
 * with its groupings sorted by GroupingComparator.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.ast.Name;
import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr.Grouping;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.semantic.Dimension;
import com.dalbelix.bloxweb.measure.semantic.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import scala.Option;

public class CanonicalizeAggGroupings
    extends AggregationRewriting
{

    public CanonicalizeAggGroupings(Environment env)
    {
        super(env);
    }

    @Override
    protected MeasureExpr rewriteAggregation(MeasureExpr expr)
        throws InvalidRequestException
    {
        assert expr != null;

        AggExpr agg = expr.getAggregation();

        // The rebuilt AggExpr copies only method, expr and groupings, so this asserts there is no
        // inter to carry over.
        assert !agg.hasInter();

        Point point = AnalysisCompat.point(agg.getExpr(), _env);
        List<Grouping> promoted = new ArrayList<Grouping>();
        List<Grouping> ungrouped = new ArrayList<Grouping>();

        for(Grouping grouping : agg.getGroupingList()) {
            String group =
                (grouping.hasDimension() ? grouping.getDimension() : grouping.getLabel());
            
            Option<Dimension> dim = _env.model().dims().get(Name.of(group));
            if(grouping.hasHierarchy() && dim.isDefined() &&
               dim.get().defaultHierarchy().name().text().equals(grouping.getHierarchy())) {
                if(!isVacuous(point, grouping, dim.get()))
                    promoted.add(grouping.toBuilder().clearHierarchy().build());
            } else if(dim.isDefined() && isVacuous(point, grouping, dim.get())) {
                // group/level is irrelevant to semantics and can thus
                // be dropped (discharged grouping)
            } else 
                ungrouped.add(grouping);
        }

        // Every promoted or dropped grouping is missing from ungrouped, so equal counts mean
        // nothing changed and the original expr, with its original order, is returned.
        if(ungrouped.size() == agg.getGroupingCount())
            return expr;

        AggExpr.Builder builder =
            AggExpr.newBuilder().setMethod(agg.getMethod()).
            setExpr(agg.getExpr());

        GroupingComparator cmp = GroupingComparator.INSTANCE;
        // The TreeSet gives a fixed order; groupings that GroupingComparator ranks as equal are
        // kept only once.
        TreeSet<Grouping> sorted = new TreeSet<Grouping>(cmp);
        sorted.addAll(promoted);
        sorted.addAll(ungrouped);

        for(Grouping grouping : sorted)
            builder.addGrouping(grouping);

        return expr.toBuilder().setAggregation(builder).build();
    }

    private boolean
    isVacuous(Point point, Grouping grouping, Dimension dim)
    {
        // A MAP grouping is vacuous when its level exists in the dimension and the point already
        // holds its label (or dimension name) at that same level. For example, a point holding the
        // label at level L makes a map to L vacuous. Other grouping kinds are never vacuous.
        if(grouping.getKind().equals(Grouping.Kind.MAP)) {
            Name label = Name.of(grouping.hasLabel() ? grouping.getLabel() :
                                 grouping.getDimension());
            Name levelName = Name.of(grouping.getLevel());

            return dim.levels().contains(levelName) &&
                point.levels().contains(label) &&
                point.levels().apply(label).level().equals(dim.levels().apply(levelName));
        }

        return false;
    }
}
