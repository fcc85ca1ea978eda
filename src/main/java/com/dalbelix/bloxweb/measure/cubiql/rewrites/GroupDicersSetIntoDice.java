/*
 * Restructures a conjunctive dice that has at least two dicers. Dicers whose point is not at or
 * above the diced expression's point stay directly on the outer dice. The rest are repeatedly
 * split into clusters, each around the dicer whose space has the most labels. A cluster with a
 * member that is at or below every other member's point becomes one nested dice of that member by
 * the others. A cluster without such a member is added back flat.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.semantic.Point;
import com.dalbelix.bloxweb.measure.semantic.Space;
import com.dalbelix.common.relationship.Equals$;
import com.dalbelix.common.relationship.LessThan$;
import com.dalbelix.common.relationship.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Groups chains of conjunctive dices into sequences of nested dices
 * by pivoting clusters of dicers on a dicer of minimal intersection
 * within the cluster, removing them from the chain and replacing
 * them with a nested dice expression.
 */
public class GroupDicersSetIntoDice extends Rewrite {

    public GroupDicersSetIntoDice(Environment env) {
        super(env);
    }

    @Override
    protected MeasureExpr rewriteDice(MeasureExpr expr)
        throws InvalidRequestException {

        DiceExpr dice = expr.getDice();

        // Single-dicer dice expressions are already grouped
        if (dice.getDicerCount() < 2)
            return expr;

        // Disjunctive dice currently not supported
        if (dice.hasIsDisjunction() && dice.getIsDisjunction())
            return expr;

        // Reference point used to decide which dicers count as conjunctive.
        Point dicePnt = AnalysisCompat.point(dice.getExpr(), _env);
        DiceExpr.Builder outerDiceBuilder =
            DiceExpr.newBuilder().setExpr(dice.getExpr());

        // Try to separate non-conjunctive dicers
        List<MeasureExpr> conjunctiveDicers = new ArrayList<>();
        for(MeasureExpr dicer : dice.getDicerList()) {
            Point dicerPnt = AnalysisCompat.point(dicer, _env);
            // Scala's >= on Point; dicers failing it go straight to the outer dice in their
            // original order.
            if (dicerPnt.$greater$eq(dicePnt))
                conjunctiveDicers.add(dicer);
            else
                outerDiceBuilder.addDicer(dicer);
        }

        // Only iterate if we have at least 2 conjunctive dicers
        if (conjunctiveDicers.size() <= 1)
            return expr;

        // Terminates because each extracted cluster holds at least its pivot, which is removed
        // from the list.
        while(conjunctiveDicers.size() > 0) {
            List<MeasureExpr> cluster = extractCluster(conjunctiveDicers);
            Optional<MeasureExpr> pivotCandidate =
                findPivotCandidate(cluster);
            if (pivotCandidate.isPresent())
                outerDiceBuilder.addDicer(
                    pivotCluster(pivotCandidate.get(), cluster));
            else
                outerDiceBuilder.addAllDicer(cluster);
        }

        // Starts from the original expression's builder so that its other fields are kept, with
        // only the dice replaced.
        return expr.toBuilder()
            .clearDice()
            .setKind(MeasureExpr.Kind.DICE)
            .setDice(outerDiceBuilder.build()).build();
    }

    private List<MeasureExpr>
        extractCluster(List<MeasureExpr> conjunctiveDicers)
            throws InvalidRequestException {
        // Spaces are computed once, in list order, so indexes here match indexes in
        // conjunctiveDicers.
        List<Space> conjunctiveDicerSpaces = new ArrayList<>();
        for (MeasureExpr cd : conjunctiveDicers) {
            conjunctiveDicerSpaces.add(AnalysisCompat.point(cd, _env).getSpace());
        }
        // Pick the dicer whose space has the most labels as the pivot
        int maxClusterPivotIx = 0;
        int maxClusterPivotCard =
            conjunctiveDicerSpaces.get(maxClusterPivotIx).labels().size();
        // A strict greater-than keeps the earliest dicer on ties. For example, label counts [2, 3,
        // 3] pick index 1.
        for (int i = 1; i < conjunctiveDicerSpaces.size(); ++i) {
            int pivotCardCandidate =
                conjunctiveDicerSpaces.get(i).labels().size();
            if (pivotCardCandidate > maxClusterPivotCard) {
                maxClusterPivotIx = i;
                maxClusterPivotCard = pivotCardCandidate;
            }
        }
        // Extract the cluster defined by the best pivot
        List<MeasureExpr> cluster = new ArrayList<>();
        Space pivotSpace = conjunctiveDicerSpaces.get(maxClusterPivotIx);
        int i = 0;
        for (MeasureExpr cd : conjunctiveDicers) {
            // The cluster is the pivot plus every dicer whose space is at or below the pivot's
            // space.
            if (i == maxClusterPivotIx
                    || conjunctiveDicerSpaces.get(i).$less$eq(pivotSpace))
                cluster.add(cd);
            ++i;
        }
        // Remove the cluster from the list
        for (MeasureExpr clusterDicer : cluster) {
            // Removal uses equals, so each call removes the first value-equal dicer still in the
            // list.
            conjunctiveDicers.remove(clusterDicer);
        }
        return cluster;
    }

    // Find a pivot element in the cluster that is of minimal intersection.
    private Optional<MeasureExpr>
        findPivotCandidate(List<MeasureExpr> cluster)
            throws InvalidRequestException {
        // A single-dicer cluster has no pivot and is added back flat by the caller.
        if (cluster.size() < 2)
            return Optional.empty();
        // The first dicer whose point is LessThan or Equals to every member, itself included, is
        // chosen. An incomparable or greater member disqualifies it.
        for (MeasureExpr d : cluster) {
            Point dp = AnalysisCompat.point(d, _env);
            boolean pivot = true;
            for (MeasureExpr dPrime : cluster) {
                Order o = dp.compareOrdered(
                    AnalysisCompat.point(dPrime, _env));
                if (o == LessThan$.MODULE$
                    || o == Equals$.MODULE$) {
                } else {
                    pivot = false;
                    break;
                }
            }
            if (pivot)
                return Optional.of(d);
        }
        return Optional.empty();
    }

    private MeasureExpr pivotCluster(MeasureExpr pivot,
                                     List<MeasureExpr> cluster) {
        DiceExpr.Builder nestedDiceBuilder =
            DiceExpr.newBuilder().setExpr(pivot);
        for(MeasureExpr cluster_dicer : cluster) {
            // The comparison is by reference, so only the pivot instance itself is skipped.
            if (cluster_dicer != pivot)
                nestedDiceBuilder.addDicer(cluster_dicer);
        }
        return MeasureExpr.newBuilder()
            .setKind(MeasureExpr.Kind.DICE)
            .setDice(nestedDiceBuilder.build()).build();
    }

}
