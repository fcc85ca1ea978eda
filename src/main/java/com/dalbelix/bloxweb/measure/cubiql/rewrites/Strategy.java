/*
 * Rebuilds each kind of measure expression with its child expressions passed back through
 * rewriteExpr, so a subclass that overrides rewriteExpr decides what happens at a node while these
 * methods carry the walk into the children. Rewrites registered with add are kept in order in a
 * list that subclasses apply. Each per-kind method copies the node through toBuilder and replaces
 * only its child expression fields. Every other field of the node, such as a widen's intersection
 * or an aggregation's method and groupings, is carried over unchanged.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.CastExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Comparison;
import com.dalbelix.bloxweb.measure.MeasureProtocol.CompositeExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DeltaExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DemoteExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DifferenceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DropExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.FilterExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.OpExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.OverrideExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.PrevExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.PromoteExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.RelabelExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.SplitExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.WidenExpr;

import java.util.ArrayList;
import java.util.List;

/** A strategy composes rewrites into a traversal order for an expression. */
public class Strategy extends Rewrite {
  /**
   * Rewrites in the order they were added, first to last; TopDownStrategy applies them in this
   * order at every node.
   */
  protected final List<Rewrite> _rewrites = new ArrayList<Rewrite>();

  public Strategy(Environment env) { super(env); }

  /**
   * Appends a rewrite and returns this strategy so calls can be chained, for example new
   * TopDownStrategy(env).add(a).add(b); a null rewrite is rejected only when assertions are
   * enabled.
   */
  public Strategy add(Rewrite r) {
    assert r != null;
    _rewrites.add(r);
    return this;
  }

  /**
   * Only the widened child is rewritten; the intersection the widen targets is copied as it is.
   */
  protected MeasureExpr rewriteWiden(MeasureExpr expr) throws Exception {
    MeasureExpr.Builder builder = expr.toBuilder();
    WidenExpr widen = expr.getWiden();
    WidenExpr.Builder widenBuilder = widen.toBuilder();
    widenBuilder.setExpr(rewriteExpr(widen.getExpr()));
    return builder.setWiden(widenBuilder.build()).build();
  }

  /**
   * The aggregated child is the only part rewritten; method and groupings are kept, so later rules
   * still see the same aggregation shape.
   */
  protected MeasureExpr rewriteAggregation(MeasureExpr expr) throws Exception {
    MeasureExpr.Builder builder = expr.toBuilder();
    AggExpr agg = expr.getAggregation();
    AggExpr.Builder aggBuilder = agg.toBuilder();
    aggBuilder.setExpr(rewriteExpr(agg.getExpr()));
    return builder.setAggregation(aggBuilder.build()).build();
  }

  protected MeasureExpr rewriteFilter(MeasureExpr expr) throws Exception {
    MeasureExpr.Builder builder = expr.toBuilder();
    FilterExpr filter = expr.getFilter();
    FilterExpr.Builder filterBuilder = filter.toBuilder();
    filterBuilder.setExpr(rewriteExpr(filter.getExpr()));
    // The copied builder still holds the original comparisons, so it is cleared before the loop
    // re-adds each one; without this every comparison would appear twice.
    filterBuilder.clearComparison();
    for(Comparison comparison : filter.getComparisonList()) {
      // Comparisons without an expression are re-added untouched, and list order is kept; with two
      // comparisons of which only the first has an expression, only that one is rewritten.
      if(comparison.hasExpr()) {
        Comparison.Builder compBuilder = comparison.toBuilder();
        compBuilder.setExpr(rewriteExpr(comparison.getExpr()));
        filterBuilder.addComparison(compBuilder);
      } else {
        filterBuilder.addComparison(comparison);
      }
    }
    return builder.setFilter(filterBuilder.build()).build();
  }

  protected MeasureExpr rewriteOverride(MeasureExpr expr) throws Exception {
    MeasureExpr.Builder builder = expr.toBuilder();
    OverrideExpr override = expr.getOverride();
    OverrideExpr.Builder overrideBuilder = override.toBuilder();
    // Cleared for the same reason as the filter's comparisons: each rewritten operand must replace
    // its original, not follow it, and operand order is preserved.
    overrideBuilder.clearExpr();
    for(MeasureExpr e : override.getExprList()) {
      overrideBuilder.addExpr(rewriteExpr(e));
    }
    return builder.setOverride(overrideBuilder.build()).build();
  }

  protected MeasureExpr rewriteComposite(MeasureExpr expr) throws Exception {
    MeasureExpr.Builder builder = expr.toBuilder();
    CompositeExpr composite = expr.getComposite();
    CompositeExpr.Builder compositeBuilder = composite.toBuilder();
    compositeBuilder.clearExpr();
    for(MeasureExpr e : composite.getExprList()) {
      compositeBuilder.addExpr(rewriteExpr(e));
    }
    return builder.setComposite(compositeBuilder.build()).build();
  }

  protected MeasureExpr rewriteOp(MeasureExpr expr) throws Exception {
    MeasureExpr.Builder builder = expr.toBuilder();
    OpExpr op = expr.getOp();
    OpExpr.Builder opBuilder = op.toBuilder();
    // Operands are rewritten left to right and re-added in that order, which matters for operators
    // whose meaning depends on argument position.
    opBuilder.clearExpr();
    for(MeasureExpr e : op.getExprList()) {
      opBuilder.addExpr(rewriteExpr(e));
    }
    return builder.setOp(opBuilder.build()).build();
  }

  protected MeasureExpr rewriteDice(MeasureExpr expr) throws Exception {
    MeasureExpr.Builder builder = expr.toBuilder();
    DiceExpr dice = expr.getDice();
    DiceExpr.Builder diceBuilder = dice.toBuilder();
    // The diced expression is rewritten first, then every dicer in list order; the dicer list is
    // cleared so rewritten dicers replace the originals.
    diceBuilder.setExpr(rewriteExpr(dice.getExpr()));
    diceBuilder.clearDicer();
    for(MeasureExpr e : dice.getDicerList()) {
      diceBuilder.addDicer(rewriteExpr(e));
    }
    return builder.setDice(diceBuilder.build()).build();
  }

  protected MeasureExpr rewriteDrop(MeasureExpr expr) throws Exception {
    MeasureExpr.Builder builder = expr.toBuilder();
    DropExpr drop = expr.getDrop();
    DropExpr.Builder dropBuilder = drop.toBuilder();
    dropBuilder.setExpr(rewriteExpr(drop.getExpr()));
    return builder.setDrop(dropBuilder.build()).build();
  }

  protected MeasureExpr rewritePrev(MeasureExpr expr) throws Exception {
    MeasureExpr.Builder builder = expr.toBuilder();
    PrevExpr prev = expr.getPrev();
    PrevExpr.Builder prevBuilder = prev.toBuilder();
    prevBuilder.setExpr(rewriteExpr(prev.getExpr()));
    // setPrev, setDelta and setCast here are given the builder itself; protobuf builds the nested
    // message at that point, with the same result as calling build().
    return builder.setPrev(prevBuilder).build();
  }

  protected MeasureExpr rewriteDelta(MeasureExpr expr) throws Exception {
    MeasureExpr.Builder builder = expr.toBuilder();
    DeltaExpr delta = expr.getDelta();
    DeltaExpr.Builder deltaBuilder = delta.toBuilder();
    deltaBuilder.setExpr(rewriteExpr(delta.getExpr()));
    return builder.setDelta(deltaBuilder).build();
  }

  protected MeasureExpr rewriteCast(MeasureExpr expr) throws Exception {
    MeasureExpr.Builder builder = expr.toBuilder();
    CastExpr cast = expr.getCast();
    CastExpr.Builder castBuilder = cast.toBuilder();
    castBuilder.setExpr(rewriteExpr(cast.getExpr()));
    return builder.setCast(castBuilder).build();
  }

  protected MeasureExpr rewriteDemote(MeasureExpr expr) throws Exception {
    MeasureExpr.Builder builder = expr.toBuilder();
    DemoteExpr demote = expr.getDemote();
    DemoteExpr.Builder demoteBuilder = demote.toBuilder();
    demoteBuilder.setExpr(rewriteExpr(demote.getExpr()));
    return builder.setDemote(demoteBuilder.build()).build();
  }

  protected MeasureExpr rewritePromote(MeasureExpr expr) throws Exception {
    MeasureExpr.Builder builder = expr.toBuilder();
    PromoteExpr promote = expr.getPromote();
    PromoteExpr.Builder promoteBuilder = promote.toBuilder();
    promoteBuilder.setExpr(rewriteExpr(promote.getExpr()));
    return builder.setPromote(promoteBuilder.build()).build();
  }

  protected MeasureExpr rewriteSplit(MeasureExpr expr) throws Exception {
    MeasureExpr.Builder builder = expr.toBuilder();
    SplitExpr split = expr.getSplit();
    SplitExpr.Builder splitBuilder = split.toBuilder();
    splitBuilder.setExpr(rewriteExpr(split.getExpr()));
    return builder.setSplit(splitBuilder.build()).build();
  }

  protected MeasureExpr rewriteRelabel(MeasureExpr expr) throws Exception {
    MeasureExpr.Builder builder = expr.toBuilder();
    RelabelExpr relabel = expr.getRelabel();
    RelabelExpr.Builder relabelBuilder = relabel.toBuilder();
    relabelBuilder.setExpr(rewriteExpr(relabel.getExpr()));
    return builder.setRelabel(relabelBuilder.build()).build();
  }

  protected MeasureExpr rewriteDifference(MeasureExpr expr) throws Exception {
    MeasureExpr.Builder builder = expr.toBuilder();
    DifferenceExpr difference = expr.getDifference();
    DifferenceExpr.Builder differenceBuilder = difference.toBuilder();
    // Left is rewritten before right, so if rewriting the left side throws, the right side is
    // never visited.
    differenceBuilder.setLeft(rewriteExpr(difference.getLeft()));
    differenceBuilder.setRight(rewriteExpr(difference.getRight()));
    return builder.setDifference(differenceBuilder.build()).build();
  }
}
