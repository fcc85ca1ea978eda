package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.CompositeExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.semantic.Point;
import com.dalbelix.common.relationship.GreaterThan$;
import com.dalbelix.common.relationship.Incomparable$;
import com.dalbelix.common.relationship.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 *	Move dice expressions (or dice expressions in a commutative dice set)
 *	outside measure-specific aggregations where possible.
 */
public class MoveDiceOutOfAgg extends Rewrite {

	public MoveDiceOutOfAgg(Environment env) {
		super(env);
	}

	/**
	 * Only an aggregation over a dice, or over a composite that is a commutative dice set, is
	 * rewritten. Any other operand returns the query unchanged.
	 */
	@Override
	protected MeasureExpr rewriteAggregation(MeasureExpr query)
			throws InvalidRequestException {

		MeasureExpr term = query.getAggregation().getExpr();
		MeasureExpr.Kind kind = term.getKind();

		Optional<MeasureExpr> substitution = Optional.empty();

		if (kind == MeasureExpr.Kind.COMPOSITE) {
			if (AnalysisCompat.isCommutativeDiceSet(term, _env)) {
				substitution = optimizeCDSSubTerm(query, term);
			}
		} else if (kind == MeasureExpr.Kind.DICE) {
			substitution = optimizeDiceSubTerm(query, term);
		}

		if (substitution.isPresent()) {
			return substitution.get();
		} else {
			return query;
		}
	}

	/**
	 *	Apply {@link #optimizeDiceSubTerm(MeasureExpr, MeasureExpr)} to a
	 *	commutative dice set.
	 */
	private Optional<MeasureExpr> optimizeCDSSubTerm(
			MeasureExpr query,
			MeasureExpr composite)
			throws InvalidRequestException {

		// All or nothing: if any member dice has no liftable dicer, the whole set stays inside the
		// aggregation.
		CompositeExpr compositeExpr = composite.getComposite();
		CompositeExpr.Builder compositeExprBuilder = CompositeExpr.newBuilder();

		for (MeasureExpr subTerm : compositeExpr.getExprList()) {
			assert subTerm.getKind().equals(MeasureExpr.Kind.DICE);

			Optional<MeasureExpr> diceOpt =
					optimizeDiceSubTerm(query, subTerm);

			if (!diceOpt.isPresent()) {
				return Optional.empty();
			}

			compositeExprBuilder.addExpr(diceOpt.get());
		}

		// The composite keeps its original kind, so the set operation is unchanged.
		compositeExprBuilder.setKind(compositeExpr.getKind());

		return Optional.of(MeasureExpr.newBuilder()
				.setKind(composite.getKind())
				.setComposite(compositeExprBuilder)
				.build());
	}

	/**
	 *	Extracts any dicers from the dice expression that are points less than
	 *	or equal to the aggregation points. If there are such points then a new
	 *	dice expression is created and used as the input to a new aggregation
	 *	expression using the current aggregation expression's parameters. This
	 *	new aggregation expression is then placed inside a new dice expression
	 *	with the dicers that were not removed. If no dicers could be removed
	 *	then an empty Optional is returned.
	 */
	private Optional<MeasureExpr> optimizeDiceSubTerm(
			MeasureExpr agg,
			MeasureExpr dice)
			throws InvalidRequestException {

		assert agg != null;
		assert dice != null;
		assert dice.getKind().equals(MeasureExpr.Kind.DICE);

		AggExpr aggExpr = agg.getAggregation();
		DiceExpr diceExpr = dice.getDice();
		MeasureExpr measure = diceExpr.getExpr();

		Point aggPoint = AnalysisCompat.point(agg, _env);

		List<MeasureExpr> liftable = new ArrayList<>();
		List<MeasureExpr> remaining = new ArrayList<>();

		// Lifted dicers are those whose point is not greater than or incomparable to the
		// aggregation point. Example: dice(m, [a, b]) with only b greater becomes dice(agg(dice(m,
		// [b])), [a]).
		for (MeasureExpr dicer : diceExpr.getDicerList()) {

			Order ord = aggPoint.compareOrdered(AnalysisCompat.point(dicer, _env));

			if (ord == GreaterThan$.MODULE$ || ord == Incomparable$.MODULE$) {
				remaining.add(dicer);
			} else {
				liftable.add(dicer);
			}
		}

		if (liftable.isEmpty()) {
			return Optional.empty();
		}

		MeasureExpr aggMeasure;
		// When every dicer lifts, the aggregation runs on the bare measure and the inner dice
		// disappears.
		if (remaining.isEmpty()) {
			aggMeasure = measure;
		} else {
			// a disjunctive dice is not split when some of its dicers remain
			// inside the aggregation
			if (diceExpr.hasIsDisjunction() && diceExpr.getIsDisjunction()) {
				return Optional.empty();
			}
			// The inner dice keeps every other field of the original dice and only loses the
			// lifted dicers.
			aggMeasure = MeasureExpr.newBuilder()
					.setKind(MeasureExpr.Kind.DICE)
					.setDice(diceExpr.toBuilder().clearDicer().addAllDicer(remaining))
					.build();
		}

		AggExpr.Builder builder = AggExpr.newBuilder();
		builder.setMethod(aggExpr.getMethod()).setExpr(aggMeasure)
				.addAllGrouping(aggExpr.getGroupingList());

		// The new aggregation reuses the original method and groupings. Only its input changes.
		MeasureProtocol.DiceExpr.Builder outerDiceBuilder = MeasureProtocol.DiceExpr.newBuilder()
				.setExpr(MeasureExpr.newBuilder()
						.setKind(agg.getKind())
						.setAggregation(builder))
				.addAllDicer(liftable);

		// Here a disjunctive dice always has all of its dicers lifted, because the split case
		// returned earlier. Its flag is set only when true, so a conjunctive dice leaves it unset.
		if (diceExpr.hasIsDisjunction() && diceExpr.getIsDisjunction()) {
			outerDiceBuilder.setIsDisjunction(true);
		}

		MeasureExpr diceHoisted = MeasureExpr.newBuilder()
				.setKind(dice.getKind())
				.setDice(outerDiceBuilder.build())
				.build();

		return Optional.of(diceHoisted);
	}
}
