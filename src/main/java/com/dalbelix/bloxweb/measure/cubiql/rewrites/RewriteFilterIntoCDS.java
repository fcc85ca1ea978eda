/*
 * Splits a conjunctive DICE with several dicers into a COMPOSITE intersection of single-dicer
 * DICEs over the same inner expression; disjunctive or single-dicer dices, and every other kind,
 * come back unchanged from the base class.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.CompositeExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;

/**
 * This rewrite splits conjunctive DICEs with several dicers into a COMPOSITE intersection of separate DICEs
 */
public class RewriteFilterIntoCDS extends Rewrite {
  public RewriteFilterIntoCDS(Environment env) {
    super(env);
  }

  @Override
  protected MeasureExpr rewriteDice(MeasureExpr expr)
      throws InvalidRequestException {
    DiceExpr dice = expr.getDice();
    // A disjunction is not an intersection, so it is left whole; an unset flag counts as
    // conjunctive.
    if (dice.hasIsDisjunction() && dice.getIsDisjunction()) {
      return expr;
    }
    // Zero or one dicer leaves nothing to split.
    if (dice.getDicerCount() <= 1) {
      return expr;
    }

    MeasureExpr subexpr = dice.getExpr();
    CompositeExpr.Builder componentsBuilder = CompositeExpr.newBuilder()
        .setKind(CompositeExpr.Kind.INTERSECTION);

    // Example: DICE(e, [d1, d2, d3]) becomes INTERSECTION of DICE(e, [d1]), DICE(e, [d2]) and
    // DICE(e, [d3]); each new dice sets only the inner expression and one dicer.
    for (MeasureExpr subfilter : dice.getDicerList()) {
      componentsBuilder.addExpr(MeasureExpr.newBuilder()
          .setKind(MeasureExpr.Kind.DICE)
          .setDice(DiceExpr.newBuilder()
              .setExpr(subexpr)
              .addDicer(subfilter)
              .build())
          .build());
    }

    CompositeExpr composite = componentsBuilder.build();

    // Starts from the original node's builder, so its other fields stay, while the dice is cleared
    // and the kind switched to COMPOSITE.
    return expr.toBuilder()
        .clearDice()
        .setKind(MeasureExpr.Kind.COMPOSITE)
        .setComposite(composite)
        .build();
  }

}
