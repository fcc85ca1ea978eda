/*
 * Splits a composite of dices according to whether each member is materialized. The materialized
 * members are combined into one measure: either the single member itself or an INTERSECTION of all
 * of them. Each unmaterialized dice is then rebuilt to dice that measure with its own dicers.
 * Several rebuilt dices are joined in an INTERSECTION. A composite that is all materialized or all
 * unmaterialized is returned unchanged.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.CompositeExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;

import java.util.ArrayList;
import java.util.List;

/**
 *	Move the materialized queries inside the intersection and apply the
 *	remaining unmaterialized queries on top of it.
 */
public class LiftQueriesFromCommutativeDiceSet extends OptimizeCommutativeDiceSet {

	public LiftQueriesFromCommutativeDiceSet(Environment env) {
		super(env);
	}

	/**
	 * Example: with members A (materialized), B and C (not), the result is INTERSECTION(dice(A by
	 * B's dicers), dice(A by C's dicers)).
	 */
	@Override
	protected MeasureExpr optimize(MeasureExpr query)
			throws InvalidRequestException {

		// dices for which there is no materialized value
		List<MeasureExpr> unmaterialized = new ArrayList<>();
		// dices for which there is a materialized value
		List<MeasureExpr> materialized = new ArrayList<>();

		for (MeasureExpr subTerm : query.getComposite().getExprList()) {

			// Every member must be a dice because substituteSubMeasure reads its dice fields. This
			// is checked only when assertions are enabled.
			assert subTerm.getKind() == MeasureExpr.Kind.DICE;

			if (!AnalysisCompat.isMaterialized(subTerm, _env)) {
				unmaterialized.add(subTerm);
			} else {
				materialized.add(subTerm);
			}
		}

		// only do something if the composite is not completely materialized or
		// unmaterialized
		if (materialized.size() == 0 || unmaterialized.size() == 0) {
			// With nothing on one side there is nothing to lift, so the input is returned as
			// given.
			return query;
		}

		return liftQueryDices(unmaterialized, createDFS(materialized));
	}

	private static MeasureExpr createDFS(List<MeasureExpr> dfs) {

		// A single materialized member is used directly rather than wrapped in a one-element
		// intersection.
		if (dfs.size() == 1) {
			return dfs.get(0);
		}

		CompositeExpr.Builder dfsBuilder = CompositeExpr.newBuilder();
		dfsBuilder.setKind(CompositeExpr.Kind.INTERSECTION);
		dfsBuilder.addAllExpr(dfs);

		return MeasureExpr.newBuilder()
				.setKind(MeasureExpr.Kind.COMPOSITE)
				.setComposite(dfsBuilder.build())
				.build();
	}

	private MeasureExpr liftQueryDices(
			List<MeasureExpr> unmaterialized,
			MeasureExpr dfs) {

		// One unmaterialized dice gives a bare dice with no composite around it.
		if (unmaterialized.size() == 1) {
			return substituteSubMeasure(unmaterialized.get(0), dfs);
		}

		CompositeExpr.Builder composite = CompositeExpr.newBuilder();
		composite.setKind(CompositeExpr.Kind.INTERSECTION);

		for (MeasureExpr dice : unmaterialized) {
			composite.addExpr(substituteSubMeasure(dice, dfs));
		}

		return MeasureExpr.newBuilder()
				.setKind(MeasureExpr.Kind.COMPOSITE)
				.setComposite(composite.build())
				.build();
	}

	private MeasureExpr substituteSubMeasure(
			MeasureExpr query,
			MeasureExpr measure) {

		// The original dice's own operand is discarded. Only its dicers and its disjunction flag
		// carry over onto the new measure.
		DiceExpr dice = query.getDice();
		DiceExpr.Builder diceBuilder = DiceExpr.newBuilder();
		diceBuilder.setExpr(measure);
		// The flag is copied only when it is set, so an unset flag stays unset rather than
		// becoming an explicit false.
		if (dice.hasIsDisjunction()) {
			diceBuilder.setIsDisjunction(dice.getIsDisjunction());
		}
		diceBuilder.addAllDicer(dice.getDicerList());

		return MeasureExpr.newBuilder()
				.setKind(MeasureExpr.Kind.DICE)
				.setDice(diceBuilder.build())
				.build();
	}

}
