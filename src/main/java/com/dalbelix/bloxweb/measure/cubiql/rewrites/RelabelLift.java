/*
 * Moves a relabel that sits directly under another node up above that node, or fuses two stacked
 * relabels into one. Each rewrite method calls getRelabel to test whether its child is a relabel
 * and returns the node unchanged if not; the one exception is rewriteRelabel, which drops an empty
 * outer relabel first. Drop, cast and prev take the whole relabel up. Promote, demote, widen and
 * split divide the relabel's label maps into those touching labels the node uses, which stay below
 * it, and the rest, which go above. Aggregation instead renames its groupings to the relabel's
 * source labels.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.ast.Name;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr.Grouping;
import com.dalbelix.bloxweb.measure.MeasureProtocol.CastExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DemoteExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DropExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Intersection;
import com.dalbelix.bloxweb.measure.MeasureProtocol.LabelMap;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.PrevExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.PromoteExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.QualifiedLevel;
import com.dalbelix.bloxweb.measure.MeasureProtocol.RelabelExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.SplitExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.WidenExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.cubiql.ProtobufConversion;
import com.dalbelix.bloxweb.measure.semantic.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.Option;

import static scala.collection.JavaConversions.asJavaIterable;

public class RelabelLift extends Rewrite
{
    public RelabelLift(Environment env)
    {
        super(env);
    }

    /**
     * True only when none of composite, variable, restriction or expr is set on the intersection;
     * rewriteWiden relies on this so it can read the labels it touches from the qualified-level
     * list alone.
     */
    boolean interLiteral(Intersection inter)
    {
        assert inter != null;

        return !(
            inter.hasComposite() ||
            inter.hasVariable() ||
            inter.hasRestriction() ||
            inter.hasExpr()
        );
    }

    /**
     * Yields the child's relabel only when its kind is RELABEL and the relabel field is present;
     * if either check fails, the result is an empty Option.
     */
    Option<RelabelExpr> getRelabel(MeasureExpr measExpr)
    {
        assert measExpr != null;

        if (measExpr.getKind().equals(MeasureExpr.Kind.RELABEL) &&
                measExpr.hasRelabel())
        {
            return Option.apply(measExpr.getRelabel());
        }
        else
        {
            return Option.empty();
        }
    }

    /**
     * Swaps Drop(Relabel(e)) into Relabel(Drop(e)), keeping every label map. The relabel node is
     * built from child's builder, so its other fields are kept; the drop node is built from
     * measExpr's builder and keeps its own.
     */
    protected MeasureExpr rewriteDrop(MeasureExpr measExpr)
        throws Exception
    {
        assert measExpr != null;

        DropExpr dropExpr = measExpr.getDrop();
        MeasureExpr child = dropExpr.getExpr();
        Option<RelabelExpr> relExprOpt = getRelabel(child);
        if (relExprOpt.isEmpty()) {
            return measExpr;
        }

        RelabelExpr relExpr = relExprOpt.get();

        return child
            .toBuilder()
            .setRelabel(
                relExpr.toBuilder()
                    .setExpr(
                        measExpr.toBuilder().setDrop(
                            dropExpr.toBuilder().setExpr(relExpr.getExpr()))))
            .build();
    }

    /**
     * Same swap as rewriteDrop: Cast(Relabel(e)) becomes Relabel(Cast(e)) with all label maps.
     */
    protected MeasureExpr rewriteCast(MeasureExpr measExpr)
        throws Exception
    {
        assert measExpr != null;

        CastExpr castExpr = measExpr.getCast();
        MeasureExpr child = castExpr.getExpr();
        Option<RelabelExpr> relExprOpt = getRelabel(child);
        if (relExprOpt.isEmpty()) {
            return measExpr;
        }

        RelabelExpr relExpr = relExprOpt.get();

        return child
            .toBuilder()
            .setRelabel(
                relExpr.toBuilder()
                    .setExpr(
                        measExpr.toBuilder().setCast(
                            castExpr.toBuilder().setExpr(relExpr.getExpr()))))
            .build();
    }

    /**
     * Same swap as rewriteDrop for prev nodes, with all label maps lifted.
     */
    protected MeasureExpr rewritePrev(MeasureExpr measExpr)
        throws Exception
    {
        assert measExpr != null;

        PrevExpr prevExpr = measExpr.getPrev();
        MeasureExpr child = prevExpr.getExpr();
        Option<RelabelExpr> relExprOpt = getRelabel(child);
        if (relExprOpt.isEmpty()) {
            return measExpr;
        }

        RelabelExpr relExpr = relExprOpt.get();

        return child
            .toBuilder()
            .setRelabel(
                relExpr.toBuilder()
                    .setExpr(
                        measExpr.toBuilder().setPrev(
                            prevExpr.toBuilder().setExpr(relExpr.getExpr()))))
            .build();
    }

    /**
     * Lifts only the label maps that do not mention the promoted label. For example, with label m
     * and maps a->b, m->x, y->m, inside is [m->x, y->m] and outside is [a->b], giving
     * Relabel[a->b](Promote(Relabel[m->x, y->m](e))).
     */
    protected MeasureExpr rewritePromote(MeasureExpr measExpr)
        throws Exception
    {
        assert measExpr != null;

        PromoteExpr promExpr = measExpr.getPromote();
        MeasureExpr child = promExpr.getExpr();
        Option<RelabelExpr> relExprOpt = getRelabel(child);

        if (relExprOpt.isEmpty()) {
            return measExpr;
        }

        RelabelExpr relExpr = relExprOpt.get();
        String label = promExpr.getLabel();

        List<LabelMap> inside = new ArrayList<LabelMap>();
        List<LabelMap> outside = new ArrayList<LabelMap>();

        for (LabelMap map : relExpr.getMapList())
        {
            if (map.getSource().equals(label) ||
                    map.getTarget().equals(label))
            {
                inside.add(map);
            }
            else
            {
                outside.add(map);
            }
        }

        // Every map mentions the label, so nothing can be lifted and the node stays as it is.
        if (outside.isEmpty()) {
            return measExpr;
        }

        // With no inside maps, the inner relabel is dropped and the promote sits directly on e;
        // otherwise a relabel holding only the inside maps stays below it.
        MeasureExpr target =
            inside.isEmpty() ?
            relExpr.getExpr() :
            child
                .toBuilder()
                .setRelabel(
                    relExpr.toBuilder()
                        .clearMap()
                        .addAllMap(inside))
                .build();

        return child
            .toBuilder()
            .setRelabel(
                relExpr
                    .toBuilder()
                    .setExpr(
                        measExpr
                            .toBuilder()
                            .setPromote(
                                promExpr.toBuilder().setExpr(target)))
                    .clearMap()
                    .addAllMap(outside))
            .build();
    }

    /**
     * Same split as rewritePromote, keyed on the demoted label: maps whose source or target equals
     * it stay below the demote, and the rest are lifted.
     */
    protected MeasureExpr rewriteDemote(MeasureExpr measExpr)
        throws Exception
    {
        assert measExpr != null;

        DemoteExpr demoExpr = measExpr.getDemote();
        MeasureExpr child = demoExpr.getExpr();
        Option<RelabelExpr> relExprOpt = getRelabel(child);

        if (relExprOpt.isEmpty()) {
            return measExpr;
        }

        RelabelExpr relExpr = relExprOpt.get();
        String label = demoExpr.getLabel();

        List<LabelMap> inside = new ArrayList<LabelMap>();
        List<LabelMap> outside = new ArrayList<LabelMap>();

        for (LabelMap map : relExpr.getMapList())
        {
            if (map.getSource().equals(label) ||
                    map.getTarget().equals(label))
            {
                inside.add(map);
            }
            else
            {
                outside.add(map);
            }
        }

        if (outside.isEmpty()) {
            return measExpr;
        }

        MeasureExpr target =
            inside.isEmpty() ?
            relExpr.getExpr() :
            child
                .toBuilder()
                .setRelabel(
                    relExpr.toBuilder()
                        .clearMap()
                        .addAllMap(inside))
                .build();

        return child
            .toBuilder()
            .setRelabel(
                relExpr
                    .toBuilder()
                    .setExpr(
                        measExpr
                            .toBuilder()
                            .setDemote(
                                demoExpr.toBuilder().setExpr(target)))
                    .clearMap()
                    .addAllMap(outside))
            .build();
    }

    protected MeasureExpr rewriteWiden(MeasureExpr measExpr)
        throws Exception
    {
        assert measExpr != null;

        WidenExpr widenExpr = measExpr.getWiden();
        MeasureExpr child = widenExpr.getExpr();
        Intersection inter = widenExpr.getInter();
        // Only a literal intersection gives a complete set of label names to test the maps
        // against.
        if (!interLiteral(inter))
            return measExpr;

        Option<RelabelExpr> relExprOpt = getRelabel(child);
        if (relExprOpt.isEmpty()) {
            return measExpr;
        }

        RelabelExpr relExpr = relExprOpt.get();
        // Each qualified level adds its effective label, and maps touching any of these stay below
        // the widen. For example, levels labelled p and q with maps p->r and s->t give inside
        // [p->r] and outside [s->t].
        Set<String> targets = new HashSet<String>();
        for (QualifiedLevel qualLevel : inter.getQualifiedLevelList()) {
            targets.add(ProtobufConversion.effectiveLabel(qualLevel).text());
        }

        List<LabelMap> inside = new ArrayList<LabelMap>();
        List<LabelMap> outside = new ArrayList<LabelMap>();

        for (LabelMap map : relExpr.getMapList())
        {
            if (targets.contains(map.getSource()) ||
                targets.contains(map.getTarget()))
            {
                inside.add(map);
            }
            else
            {
                outside.add(map);
            }
        }

        if (outside.isEmpty()) {
            return measExpr;
        }

        MeasureExpr target =
            inside.isEmpty() ?
            relExpr.getExpr() :
            child
                .toBuilder()
                .setRelabel(
                    relExpr.toBuilder()
                        .clearMap()
                        .addAllMap(inside))
                .build();

        return child
            .toBuilder()
            .setRelabel(
                relExpr
                    .toBuilder()
                    .setExpr(
                        measExpr
                            .toBuilder()
                            .setWiden(
                                widenExpr.toBuilder().setExpr(target)))
                    .clearMap()
                    .addAllMap(outside))
            .build();
    }

    /**
     * Pushes the aggregation below the relabel by regrouping on source labels. Afterwards, only
     * maps whose target is a label on the aggregation's own point are put back above it; other
     * maps are not kept anywhere.
     */
    protected MeasureExpr rewriteAggregation(MeasureExpr measExpr)
        throws Exception
    {
        assert measExpr != null;

        AggExpr aggExpr = measExpr.getAggregation();
        MeasureExpr child = aggExpr.getExpr();
        //if the aggregation has an intersection, we can not lift the relabel over it
        if (aggExpr.hasInter()) {
            return measExpr;
        }

        //we can not swap the 2 exprs if the child expr is not a relabel
        Option<RelabelExpr> relExprOpt = getRelabel(child);
        if (relExprOpt.isEmpty()) {
            return measExpr;
        }

        RelabelExpr relExpr = relExprOpt.get();
        // The point is computed for the aggregation as it stands, with the relabel still under it.
        Point point = AnalysisCompat.point(measExpr, _env);
     
        Set<String> pointLabels = new HashSet<String>();
        for (Name level : 
             asJavaIterable(point.levels().keys())) {
                pointLabels.add(level.text());
        }            
 
        Map<String, String> idMap = new HashMap<String, String>();
        List<LabelMap> outside = new ArrayList<LabelMap>();

        for (LabelMap labelMap : relExpr.getMapList()) {
            String source = labelMap.getSource();
            // idMap maps each target back to its source; if two maps share a target, the later one
            // wins.
            idMap.put(labelMap.getTarget(), source);
            if (pointLabels.contains(labelMap.getTarget())) {
                outside.add(labelMap);
            }
        }

        List<Grouping> newGroups = new ArrayList<Grouping>();
        // For example, take maps a->b and c->d where b is on the point but d is not. A grouping
        // labelled b becomes a, one labelled d becomes c, and only a->b is put above the new
        // aggregation.
        for (Grouping grouping : aggExpr.getGroupingList()) {
                String label =  ProtobufConversion.effectiveLabel(grouping).text();
                if (idMap.containsKey(label)) {
                    newGroups.add(grouping.toBuilder().setLabel(idMap.get(label))
                        .build());
                }
                else {
                    newGroups.add(grouping);
                }
        }

        //only label maps whose target is on the aggregation's point are kept in a relabel above it
        MeasureExpr newAgg =  
            measExpr.toBuilder()
                .setAggregation(
                    aggExpr.toBuilder()
                        .setExpr(relExpr.getExpr())
                        .clearGrouping().addAllGrouping(newGroups)
                )
                .build();

        // No map targets a point label, so the new aggregation is returned without any relabel.
        if (outside.isEmpty()) {
            return newAgg;
        }
        
        return child
            .toBuilder()
            .setRelabel(
                relExpr.toBuilder().setExpr(newAgg).clearMap().addAllMap(outside)
            ).build();

    }
    /**
     * Builds a source-to-target map; when sources repeat, the last map's target is kept.
     */
    private Map<String,String> recoverLabelMap(List<LabelMap> maps)
    {
        assert maps != null;
        Map<String,String> map = new HashMap<String,String>();
        for (LabelMap labelMap : maps)
        {
            map.put(labelMap.getSource(), labelMap.getTarget());
        }
        return map;
    }

    protected MeasureExpr rewriteRelabel(MeasureExpr measExpr)
        throws Exception
    {
        assert measExpr != null;
        
        RelabelExpr relExpr = measExpr.getRelabel();

        MeasureExpr child = relExpr.getExpr();

        if (relExpr.getMapCount() == 0)
        {
            // empty labelmaps, get rid of superfluous relabel
            return child;
        }
        
        // Only a relabel directly over another relabel is composed; anything else below is left as
        // is.
        Option<RelabelExpr> childRelExprOpt = getRelabel(child);
        if (childRelExprOpt.isEmpty())
        {
            return measExpr;
        }
        RelabelExpr childRelExpr  = childRelExprOpt.get();
        if (childRelExpr.getMapCount() == 0)
        {
            // get rid of relabel
            return measExpr
                .toBuilder()
                .setRelabel(relExpr.toBuilder().setExpr(childRelExpr.getExpr()))
                .build();
        }
        
        // have a Rel1(Rel2(someExpr))
        // compute equivalent Rel(expr)
        Map<String, String> mapRel1 = recoverLabelMap(relExpr.getMapList());
        Map<String, String> mapRel2 = recoverLabelMap(childRelExpr.getMapList());

        // Composition example: take Rel2 {a->b}, Rel1 {b->c, x->y}, and a point of e with labels a
        // and x. The first loop gives a->c. The second adds x->y, since x is on the point and is
        // not a Rel2 source, and skips b->c, since b is not on the point. The result is {a->c,
        // x->y}. Had Rel1 held b->a, the pair a->a would be left out.
        Map<String, String> mapRel1Rel2 = new HashMap<String, String>();
        
        // for each from -> intermediaryLabel in mapRel2 ...
        for (Map.Entry<String, String> childMapEntry : mapRel2.entrySet())
        {
            String labelFrom = childMapEntry.getKey();
            String intermediaryLabel = childMapEntry.getValue();
            
            if (mapRel1.containsKey(intermediaryLabel)) {
                // rel1 renames intermediaryLabel => labelTo,
                // so from => labelTo is included

                String labelTo = mapRel1.get(intermediaryLabel);
                if (!labelFrom.equals(labelTo)) {
                    // skip useless label maps like from -> from
                    mapRel1Rel2.put(labelFrom, labelTo);
                }
            }
            else {
                // rel1 has no effect on from -> intermediaryLabel 
                mapRel1Rel2.put(labelFrom, intermediaryLabel);
            }
        }
        
        // for each pair Rel1 labels are not touched by Rel2
        Point point = AnalysisCompat.point(childRelExpr.getExpr(), _env);
     
        Set<String> pointLabels = new HashSet<String>();
        for (Name level : 
             asJavaIterable(point.levels().keys()))
        {
            pointLabels.add(level.text());
        }            
        for (Map.Entry<String, String> mapEntry1 : mapRel1.entrySet())
        {
            String labelFrom = mapEntry1.getKey();
            if (mapRel2.containsKey(labelFrom)) {
                // rel2 has already changed this.
                continue;
            }

            String labelTo = mapEntry1.getValue();
            // we are certain about this level only if it is present on the point of the expr
            if (pointLabels.contains(labelFrom))
            {
                mapRel1Rel2.put(labelFrom, labelTo);
            }
        }
        
        // Output order follows HashMap iteration, not the order of either input's maps.
        List<LabelMap> resultLabels = new ArrayList<LabelMap>();
        for (Map.Entry<String, String> entry : mapRel1Rel2.entrySet())
        {
            resultLabels.add(
                LabelMap.newBuilder()
                    .setSource(entry.getKey())
                    .setTarget(entry.getValue())
                    .build());
        }
        
        // Built from measExpr, so the outer relabel's other fields stay; its child becomes e and
        // its maps become the composed set.
        return measExpr
            .toBuilder()
            .setRelabel(relExpr.toBuilder().setExpr(childRelExpr.getExpr())
                                    .clearMap().addAllMap(resultLabels))
            .build();
            
    }

    /**
     * The labels used by the split are both the sources and the targets of its own maps. Relabel
     * maps touching any of them stay below the split and the rest are lifted, as in
     * rewritePromote.
     */
    protected MeasureExpr rewriteSplit(MeasureExpr measExpr)
        throws Exception
    {
        assert measExpr != null;

        SplitExpr splitExpr = measExpr.getSplit();
        MeasureExpr child = splitExpr.getExpr();
        Option<RelabelExpr> relExprOpt = getRelabel(child);

        if (relExprOpt.isEmpty()) {
            return measExpr;
        }

        RelabelExpr relExpr = relExprOpt.get();

        Set<String> targets= new HashSet<String>();
        for (LabelMap map : splitExpr.getMapList()) {
            targets.add(map.getSource());
            targets.add(map.getTarget());
        }

        List<LabelMap> inside = new ArrayList<LabelMap>();
        List<LabelMap> outside = new ArrayList<LabelMap>();

        for (LabelMap map : relExpr.getMapList())
        {
            if (targets.contains(map.getSource()) ||
                    targets.contains(map.getTarget()))
            {
                inside.add(map);
            }
            else
            {
                outside.add(map);
            }
        }

        if (outside.isEmpty()) {
            return measExpr;
        }

        MeasureExpr expr =
            inside.isEmpty() ?
            relExpr.getExpr() :
            child
                .toBuilder()
                .setRelabel(
                    relExpr.toBuilder()
                        .clearMap()
                        .addAllMap(inside))
                .build();

        return child
            .toBuilder()
            .setRelabel(
                relExpr
                    .toBuilder()
                    .setExpr(
                        measExpr
                            .toBuilder()
                            .setSplit(
                                splitExpr.toBuilder().setExpr(expr)))
                    .clearMap()
                    .addAllMap(outside))
            .build();
    }

}
