package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.semantic.Point;

/**
 *	Re-arranges such that the comparisons are outside the chain and all of
 *	the arguments of dice expressions are within the chain.
 */
public class LiftComparisonOutOfDiceChain extends Rewrite {

	public LiftComparisonOutOfDiceChain(Environment env) {
		super(env);
	}

	/**
	 * Handles only a conjunctive dice whose dicers are each a dice with one filter dicer, all at
	 * the dice's own point. It becomes an outer dice of those filters over an inner dice of the
	 * dicers' expressions. Any other shape is returned untouched.
	 */
	@Override
	protected MeasureExpr rewriteDice(MeasureExpr query)
			throws InvalidRequestException {

		DiceExpr dice = query.getDice();

		// An unset disjunction flag counts as conjunctive.
		if (!dice.hasIsDisjunction() || !dice.getIsDisjunction()) {
			Point point = AnalysisCompat.point(query, _env);

			DiceExpr.Builder outerDice = MeasureProtocol.DiceExpr.newBuilder();
			DiceExpr.Builder innerDice = MeasureProtocol.DiceExpr.newBuilder()
					.setExpr(dice.getExpr());
			for (MeasureExpr dicer : dice.getDicerList()) {
				// all dicer clauses have to be at the same point as the dice
				if (!point.equals(AnalysisCompat.point(dicer, _env))) {
					return query;
				}

				// all dicer clauses have to be dices with a single filter dicer
				if (!dicer.getKind().equals(MeasureExpr.Kind.DICE) ||
						dicer.getDice().getDicerCount() != 1 ||
						!dicer.getDice().getDicer(0).getKind().equals(MeasureExpr.Kind.FILTER)) {
					return query;
				}

				DiceExpr dicerDice = dicer.getDice();
				innerDice.addDicer(dicerDice.getExpr());
				outerDice.addDicer(dicerDice.getDicer(0));
			}

			// Neither new dice sets the disjunction flag. With no dicers at all, the expression is
			// still wrapped in two empty dices.
			return MeasureExpr.newBuilder()
					.setKind(MeasureExpr.Kind.DICE)
					.setDice(outerDice
							.setExpr(MeasureExpr.newBuilder()
									.setKind(MeasureExpr.Kind.DICE)
									.setDice(innerDice)))
					.build();
		} else {
			return query;
		}
	}
}
