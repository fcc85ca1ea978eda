/*
 * Moves a PREV node one level down into an inlined operand. rewritePrev switches on the operand's
 * kind and rebuilds that node with each sub-expression wrapped in a fresh PREV, using toBuilder so
 * that other fields are kept. For PREV and LITERAL operands it drops the outer PREV, and for DELTA
 * it throws. Non-inlined operands and kinds not listed come back unchanged.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.CastExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Comparison;
import com.dalbelix.bloxweb.measure.MeasureProtocol.CompositeExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DemoteExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DifferenceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DropExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.FilterExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.OpExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.OverrideExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.PrevExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.RelabelExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.SplitExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.WidenExpr;
import com.dalbelix.bloxweb.measure.QueryUtils;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;

public class PrevSinkRewrite extends Rewrite {

  public PrevSinkRewrite(Environment env) { super(env); }

  /**
   * Wraps expr in a new PREV node; no other PrevExpr fields are set.
   */
  private MeasureExpr prevExpr(MeasureExpr expr) {
    return MeasureExpr.newBuilder()
        .setKind(MeasureExpr.Kind.PREV)
        .setPrev(PrevExpr.newBuilder().setExpr(expr))
        .build();
  }
  
  @Override
  protected MeasureExpr rewritePrev(MeasureExpr expr) throws Exception {
    MeasureExpr prevExpr = expr.getPrev().getExpr();
    
    // Operands that AnalysisCompat does not report as inlined keep their PREV.
    if (!AnalysisCompat.isInlined(prevExpr, _env)) {
      return expr;
    }

    switch (prevExpr.getKind()) {
      // Only the aggregated operand gets a PREV; the method and groupings are copied unchanged by
      // toBuilder.
      case AGGREGATION: {
        AggExpr aggExpr = prevExpr.getAggregation();
        AggExpr.Builder newAgg = aggExpr.toBuilder();
        newAgg.setExpr(prevExpr(aggExpr.getExpr()));
        return prevExpr.toBuilder().setAggregation(newAgg).build();
      }

      case CAST: {
        CastExpr castExpr = prevExpr.getCast();
        CastExpr.Builder newCast = castExpr.toBuilder();
        newCast.setExpr(prevExpr(castExpr.getExpr()));
        return prevExpr.toBuilder().setCast(newCast).build();
      }

      case PREV: {
        // PREV(PREV(x)) collapses to PREV(x) by returning the inner node.
        return prevExpr;
      }

      case DELTA: {
        // A DELTA operand is rejected with an exception whose message includes the whole PREV
        // expression.
        throw QueryUtils.exceptionResponse(
            "Delta expression underneath previous: " + expr);
      }

      case LITERAL: {
        // A literal is returned without any PREV wrapper.
        return prevExpr;
      }

      case COMPOSITE: {
        CompositeExpr compositeExpr = prevExpr.getComposite();
        CompositeExpr.Builder newComposite = compositeExpr.toBuilder();
        // clearExpr is needed because toBuilder keeps the original operands, so without it [a, b]
        // would become [a, b, PREV a, PREV b].
        newComposite.clearExpr();
        
        for (MeasureExpr subExpr : compositeExpr.getExprList()) {
          newComposite.addExpr(prevExpr(subExpr));
        }

        return prevExpr.toBuilder().setComposite(newComposite).build();
      }

      case DEMOTE: {
        DemoteExpr demoteExpr = prevExpr.getDemote();
        DemoteExpr.Builder newDemote = demoteExpr.toBuilder();
        newDemote.setExpr(prevExpr(demoteExpr.getExpr()));
        return prevExpr.toBuilder()
            .setDemote(newDemote)
            .build();
      }

      case DIFFERENCE: {
        DifferenceExpr differenceExpr = prevExpr.getDifference();
        DifferenceExpr.Builder newDifference = differenceExpr.toBuilder();
        // Both sides of the difference are wrapped.
        newDifference.setLeft(prevExpr(differenceExpr.getLeft()));
        newDifference.setRight(prevExpr(differenceExpr.getRight()));
        return prevExpr.toBuilder()
            .setDifference(newDifference)
            .build();
      }

      case DROP: {
        DropExpr dropExpr = prevExpr.getDrop();
        DropExpr.Builder newDrop = dropExpr.toBuilder();
        newDrop.setExpr(prevExpr(dropExpr.getExpr()));
        return prevExpr.toBuilder().setDrop(newDrop).build();
      }

      case DICE: {
        DiceExpr diceExpr = prevExpr.getDice();
        DiceExpr.Builder newDice = diceExpr.toBuilder();
        // The diced operand and every dicer are wrapped; clearDicer prevents the original dicers
        // from staying next to the wrapped ones.
        newDice.setExpr(prevExpr(diceExpr.getExpr()));
        newDice.clearDicer();
        for (MeasureExpr subExpr : diceExpr.getDicerList()) {
          newDice.addDicer(prevExpr(subExpr));
        }
        return prevExpr.toBuilder().setDice(newDice).build();
      }

      case FILTER: {
        FilterExpr filterExpr = prevExpr.getFilter();
        FilterExpr.Builder newFilter = filterExpr.toBuilder();
        newFilter.setExpr(prevExpr(filterExpr.getExpr()));
        newFilter.clearComparison();
        for (Comparison comparison : filterExpr.getComparisonList()) {
          // Each comparison keeps its other fields, and only its expression is wrapped.
          newFilter.addComparison(
              comparison.toBuilder().setExpr(prevExpr(comparison.getExpr())));
        }
        return prevExpr.toBuilder().setFilter(newFilter).build();
      }

      case OVERRIDE: {
        OverrideExpr overrideExpr = prevExpr.getOverride();
        OverrideExpr.Builder newOverride = overrideExpr.toBuilder();
        // The list is cleared and refilled with wrapped operands in the same order.
        newOverride.clearExpr();
        for (MeasureExpr subExpr : overrideExpr.getExprList()) {
          newOverride.addExpr(prevExpr(subExpr));
        }
        return prevExpr.toBuilder().setOverride(newOverride).build();
      }

      case OP: {
        OpExpr opExpr = prevExpr.getOp();
        OpExpr.Builder newOp = opExpr.toBuilder();
        // As above, operands are cleared and re-added in order, each under PREV.
        newOp.clearExpr();
        for (MeasureExpr subExpr : opExpr.getExprList()) {
          newOp.addExpr(prevExpr(subExpr));
        }
        return prevExpr.toBuilder().setOp(newOp).build();
      }

      case RELABEL: {
        RelabelExpr relabelExpr = prevExpr.getRelabel();
        RelabelExpr.Builder newRelabel = relabelExpr.toBuilder();
        newRelabel.setExpr(prevExpr(relabelExpr.getExpr()));
        return prevExpr.toBuilder().setRelabel(newRelabel).build();
      }

      case SPLIT: {
        SplitExpr splitExpr = prevExpr.getSplit();
        SplitExpr.Builder newSplit = splitExpr.toBuilder();
        newSplit.setExpr(prevExpr(splitExpr.getExpr()));
        return prevExpr.toBuilder().setSplit(newSplit).build();
      }
      
      case WIDEN: {
        WidenExpr widenExpr = prevExpr.getWiden();
        WidenExpr.Builder newWiden = widenExpr.toBuilder();
        newWiden.setExpr(prevExpr(widenExpr.getExpr()));
        return prevExpr.toBuilder().setWiden(newWiden).build();
      }

      default: {
        // Kinds not listed fall through to return the original PREV expression unchanged.
        break;
      }
    }

    return expr;
  }
}
