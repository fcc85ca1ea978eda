package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.cubiql.ProtobufConversion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import scala.Option;

/**
 *  This makes SPLITs as high as possible.
 *
 *  Many operations 'commute' with SPLIT, so the operation is moved below the SPLIT.
 *
 *  In cases where we can't do that for every label map eg AGG grouping over labels, only the label maps
 *  not mentioning those labels are pulled up *above* the AGG.
 */
public class SplitLift extends Rewrite {
  public SplitLift(Environment env) {
    super(env);
  }

  /// utils ///

  /** test if the intersection is a literal (no composite, variable, restriction or expr) */
  boolean interLiteral(MeasureProtocol.Intersection inter) {
    assert inter != null;
    return !inter.hasComposite() && !inter.hasVariable() && !inter.hasRestriction() && !inter.hasExpr();
  }

  /** Given expr, if it is a SPLIT return its SplitExpr, else empty */
  Option<MeasureProtocol.SplitExpr> getSplit(MeasureExpr expr) {
    assert expr != null;

    // Both the kind and the presence of the payload are required; a SPLIT kind without a split
    // payload does not count.
    if (expr.getKind().equals(MeasureExpr.Kind.SPLIT) && expr.hasSplit()) {
      return Option.apply(expr.getSplit());
    } else {
      return Option.empty();
    }
  }

  /// rewrites ///

  /** Apply to DROP methods */
  @Override
  protected MeasureExpr rewriteDrop(MeasureExpr expr) throws Exception {
    // Only a SPLIT directly under the DROP is lifted, one level per call.
    assert expr != null;

    MeasureProtocol.DropExpr drop = expr.getDrop();
    MeasureExpr inner = drop.getExpr();
    Option<MeasureProtocol.SplitExpr> innerSplitOpt = getSplit(inner);
    if (innerSplitOpt.isEmpty()) {
      return expr;
    }

    // The inner SPLIT node and all its label maps are reused; only its body is replaced by the
    // DROP of the old body, e.g. DROP(SPLIT[a->b](m)) becomes SPLIT[a->b](DROP(m)).
    MeasureProtocol.SplitExpr innerSplit = innerSplitOpt.get();

    // we are doing: expr == DROP(SPLIT(..)))
    // return SPLIT(DROP(body))
    // we are doing: Drop(Split [a] body)) ==> (Split [a] (Drop b body)

    return inner.toBuilder()
        .setSplit(
            innerSplit.toBuilder()
            .setExpr(
                expr.toBuilder()
                .setDrop(
                    drop.toBuilder()
                    .setExpr(innerSplit.getExpr()))))
        .build();
  }

  /** Apply to CAST methods */
  @Override
  protected MeasureExpr rewriteCast(MeasureExpr expr) throws Exception {
    assert expr != null;

    MeasureProtocol.CastExpr cast = expr.getCast();
    MeasureExpr inner = cast.getExpr();
    Option<MeasureProtocol.SplitExpr> innerSplitOpt = getSplit(inner);
    if (innerSplitOpt.isEmpty()) {
      return expr;
    }

    // As with DROP, the whole map list moves above the CAST unchanged.
    MeasureProtocol.SplitExpr innerSplit = innerSplitOpt.get();

    // we are doing: expr == CAST(DIM-TYPE, SPLIT(..)))
    // return SPLIT(CAST(DIM-TYPE, body))
    // we are doing: CAST(DIM-TYPE, Split [a] body))
    // ==> (Split [a] CAST(DIM-TYPE, body)

    return inner.toBuilder()
        .setSplit(
            innerSplit.toBuilder()
            .setExpr(
                expr.toBuilder()
                .setCast(
                    cast.toBuilder()
                    .setExpr(innerSplit.getExpr()))))
        .build();
  }


  /** Apply to PREV methods */
  @Override
  protected MeasureExpr rewritePrev(MeasureExpr expr) throws Exception {
    assert expr != null;

    MeasureProtocol.PrevExpr prev = expr.getPrev();
    MeasureExpr inner = prev.getExpr();
    Option<MeasureProtocol.SplitExpr> innerSplitOpt = getSplit(inner);
    if (innerSplitOpt.isEmpty()) {
      return expr;
    }

    // As with DROP, the whole map list moves above the PREV unchanged.
    MeasureProtocol.SplitExpr innerSplit = innerSplitOpt.get();

    // we are doing: expr == PREVL(SPLIT(..)))
    // return SPLIT(PREVL(body))
    // we are doing: PREV(SPLIT(a) body)) ==> (Split [a] (PREV(dim, body)

    return inner.toBuilder()
        .setSplit(
            innerSplit.toBuilder()
            .setExpr(
                expr.toBuilder()
                .setPrev(
                    prev.toBuilder()
                    .setExpr(innerSplit.getExpr()))))
        .build();
  }

  /** Apply to PROMOTE methods */
  @Override
  protected MeasureExpr rewritePromote(MeasureExpr expr) throws Exception {
    assert expr != null;

    MeasureProtocol.PromoteExpr promote = expr.getPromote();
    MeasureExpr inner = promote.getExpr();
    Option<MeasureProtocol.SplitExpr> innerSplitOpt = getSplit(inner);
    if (innerSplitOpt.isEmpty()) {
      return expr;
    }

    MeasureProtocol.SplitExpr innerSplit = innerSplitOpt.get();
    // A map naming this label as source or target must stay below the PROMOTE; only the other maps
    // can move above it.
    String smallLabel = promote.getLabel();

    // Can only move out if smallLabel does *not* occur in the map
    List<MeasureProtocol.LabelMap> interesting = new ArrayList<>();
    List<MeasureProtocol.LabelMap> uninteresting = new ArrayList<>();
    for (MeasureProtocol.LabelMap lm : innerSplit.getMapList()) {
      if (lm.getSource().equals(smallLabel) || lm.getTarget().equals(smallLabel)) {
        interesting.add(lm);
      } else {
        uninteresting.add(lm);
      }
    }
    // Nothing can move when every map names the label; this also holds for a SPLIT with no maps,
    // which is returned unchanged.
    if (uninteresting.isEmpty()) {
      return expr;
    }

    // If nothing interesting then we just don't stick the SPLIT piece below, else we put the slimmed version below the PROMOTE.
    MeasureExpr moved;
    // With maps [x->y, l->z] and label l the result is SPLIT[x->y](PROMOTE(SPLIT[l->z](body)));
    // with no map naming l, the lower SPLIT is dropped entirely.
    if (interesting.isEmpty()) {
      moved = innerSplit.getExpr();
    } else {
      moved = inner.toBuilder()
          .setSplit(innerSplit.toBuilder().clearMap().addAllMap(interesting).build())
          .build();
    }

    // we are doing: expr == PROMOTE(SPLIT(...))
    // return SPLIT(PROMOTE(body))
    // we are doing: Promote(Split [a] body)) ==> (Split [a] (PROMOTE(dim, body)

    return inner.toBuilder()
        .setSplit(
            innerSplit.toBuilder()
            .setExpr(
                expr.toBuilder()
                .setPromote(
                    promote.toBuilder()
                    .setExpr(moved)))
            .clearMap()
            .addAllMap(uninteresting))
        .build();
  }

  /** Apply to DEMOTE methods */
  @Override
  protected MeasureExpr rewriteDemote(MeasureExpr expr) throws Exception {
    assert expr != null;

    MeasureProtocol.DemoteExpr demote = expr.getDemote();
    MeasureExpr inner = demote.getExpr();
    Option<MeasureProtocol.SplitExpr> innerSplitOpt = getSplit(inner);
    if (innerSplitOpt.isEmpty()) {
      return expr;
    }

    MeasureProtocol.SplitExpr innerSplit = innerSplitOpt.get();
    // Same partition as PROMOTE: maps naming this label as source or target stay below.
    String smallLabel = demote.getLabel();

    // Can only move out if smallLabel does *not* occur in the map
    List<MeasureProtocol.LabelMap> interesting = new ArrayList<>();
    List<MeasureProtocol.LabelMap> uninteresting = new ArrayList<>();
    for (MeasureProtocol.LabelMap lm : innerSplit.getMapList()) {
      if (lm.getSource().equals(smallLabel) || lm.getTarget().equals(smallLabel)) {
        interesting.add(lm);
      } else {
        uninteresting.add(lm);
      }
    }
    // An empty uninteresting list, including a SPLIT with no maps, leaves the expression
    // unchanged.
    if (uninteresting.isEmpty()) {
      return expr;
    }

    // If nothing interesting then we just don't stick the SPLIT piece below, else we put the slimmed version below the DEMOTE.
    MeasureExpr moved;
    // With no map naming the label, the body goes directly under the DEMOTE; otherwise a SPLIT
    // holding only those maps stays under it.
    if (interesting.isEmpty()) {
      moved = innerSplit.getExpr();
    } else {
      moved = inner.toBuilder()
          .setSplit(innerSplit.toBuilder().clearMap().addAllMap(interesting).build())
          .build();
    }

    // we are doing: expr == DEMOTE(SPLIT(...))
    // return SPLIT(DEMOTE(body))
    // we are doing: Demote(Split [a] body)) ==> (Split [a] (DEMOTE(dim, body)

    return inner.toBuilder()
        .setSplit(
            innerSplit.toBuilder()
            .setExpr(
                expr.toBuilder()
                .setDemote(
                    demote.toBuilder()
                    .setExpr(moved)))
            .clearMap()
            .addAllMap(uninteresting))
        .build();
  }

  /** Apply to AGGregation methods */
  @Override
  protected MeasureExpr rewriteAggregation(MeasureExpr expr) throws Exception {
    assert expr != null;

    MeasureProtocol.AggExpr aggregation = expr.getAggregation();
    MeasureExpr inner = aggregation.getExpr();
    // An aggregation with an intersection set is never lifted over.
    if (aggregation.hasInter()) {
      return expr;
    }
    Option<MeasureProtocol.SplitExpr> innerSplitOpt = getSplit(inner);
    if (innerSplitOpt.isEmpty()) {
      return expr;
    }

    MeasureProtocol.SplitExpr innerSplit = innerSplitOpt.get();

    // first we get the set of labels mentioned in the grouping
    Set<String> bigLabels = new HashSet<>();
    // The effective label of each grouping is collected; maps that name any of them stay below the
    // aggregation.
    for (MeasureProtocol.AggExpr.Grouping g : aggregation.getGroupingList()) {
      bigLabels.add(ProtobufConversion.effectiveLabel(g).text());
    }

    // Can only move out if bigLabels does *not* occur in the map
    List<MeasureProtocol.LabelMap> interesting = new ArrayList<>();
    List<MeasureProtocol.LabelMap> uninteresting = new ArrayList<>();
    for (MeasureProtocol.LabelMap lm : innerSplit.getMapList()) {
      if (bigLabels.contains(lm.getSource()) || bigLabels.contains(lm.getTarget())) {
        interesting.add(lm);
      } else {
        uninteresting.add(lm);
      }
    }
    // If every map names a grouping label, or there are no maps, the expression is returned
    // unchanged.
    if (uninteresting.isEmpty()) {
      return expr;
    }

    // If nothing interesting then we just don't stick the SPLIT piece below, else we put the slimmed version below the AGGregation.
    MeasureExpr moved;
    // Maps naming grouping labels stay under the aggregation in a reduced SPLIT; the rest become
    // the outer SPLIT's map list.
    if (interesting.isEmpty()) {
      moved = innerSplit.getExpr();
    } else {
      moved = inner.toBuilder()
          .setSplit(innerSplit.toBuilder().clearMap().addAllMap(interesting).build())
          .build();
    }

    // we are doing: expr == AGGregate(..., SPLIT(..)))
    // return SPLIT(AGG(..., body))
    // we are doing: AGG(..., SPLIT(a) body))
    // ==> (Split [a] AGG(..., body)

    return inner.toBuilder()
        .setSplit(
            innerSplit.toBuilder()
            .setExpr(expr.toBuilder()
                .setAggregation(
                    aggregation.toBuilder()
                    .setExpr(moved)))
            .clearMap()
            .addAllMap(uninteresting))
        .build();
  }
}
