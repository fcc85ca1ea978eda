/*
 * Merges a composite of DICE sub-expressions into a single DICE: it takes the diced operand of the
 * first sub-expression and concatenates every sub-expression's dicers in order.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;

public class ReduceCommutativeDiceSet extends OptimizeCommutativeDiceSet {

  public ReduceCommutativeDiceSet(Environment env) { super(env); }

  @Override
  protected MeasureExpr optimize(MeasureExpr expr)
      throws InvalidRequestException {
    DiceExpr.Builder diceBuilder = DiceExpr.newBuilder();
    MeasureExpr sourceExpr = null;
    for (MeasureExpr subExpr : expr.getComposite().getExprList()) {
      assert subExpr.getKind() == MeasureExpr.Kind.DICE;
      DiceExpr dice = subExpr.getDice();
      assert !dice.hasIsDisjunction() || !dice.getIsDisjunction() || 
             dice.getDicerCount() <= 1;

      // Only the first dice's operand is kept; the operands of the other dices are not compared
      // here.
      if (sourceExpr == null) {
          sourceExpr = dice.getExpr();
      }
      diceBuilder.addAllDicer(dice.getDicerList());
    }

    diceBuilder.setExpr(sourceExpr);

    // clearComposite drops the old composite and the kind becomes DICE, while other MeasureExpr
    // fields are copied by toBuilder.
    return expr.toBuilder()
      .clearComposite()
      .setKind(MeasureExpr.Kind.DICE)
      .setDice(diceBuilder.build())
      .build();
  }
}
