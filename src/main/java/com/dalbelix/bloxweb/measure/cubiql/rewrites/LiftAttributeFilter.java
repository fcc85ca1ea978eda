/*
 * Rewrites a dice by moving some of its dicers to the end of the chain, each wrapped so that it is
 * evaluated at the point of the diced measure. The first kind is a filter on an attribute whose
 * level is strictly less than the measure's level under the same label. Its attribute is collected
 * with a MAP grouping to the measure's level, and its comparisons stay as they were. The second
 * kind is a parameter dicer whose point is LessThan the measure's point, and it is aggregated up
 * to that point. All other dicers keep their relative order ahead of the moved ones. The
 * disjunction flag is copied, and a query with nothing to move is returned as given.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.ast.Name;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.QueryUtils;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.cubiql.Helper;
import com.dalbelix.bloxweb.measure.cubiql.ProtobufConversion;
import com.dalbelix.bloxweb.measure.cubiql.Surface;
import com.dalbelix.bloxweb.measure.semantic.AnnotatedLevel;
import com.dalbelix.bloxweb.measure.semantic.Dimension;
import com.dalbelix.bloxweb.measure.semantic.Model;
import com.dalbelix.bloxweb.measure.semantic.Point;
import com.dalbelix.common.relationship.LessThan$;
import com.dalbelix.common.relationship.Order;

import java.util.ArrayList;
import java.util.Collection;

import scala.Option;

/**
 *	Lifts an attribute filter out of a dice chain into a non-commutative
 *	chain of dice followed by filter on the attribute.
 */
public class LiftAttributeFilter extends Rewrite {

	public LiftAttributeFilter(Environment env) {
		super(env);
	}

	@Override
	public MeasureExpr rewriteDice(MeasureExpr query) throws Exception {

		// Precondition: the query is a DICE. This is checked only when assertions are enabled.
		assert query.getKind().equals(MeasureExpr.Kind.DICE);

		MeasureProtocol.DiceExpr dice = query.getDice();

		// dicers to push down
		Collection<MeasureExpr> down = new ArrayList<>();

		// dicers to keep where they are
		Collection<MeasureExpr> up = new ArrayList<>();

		for (MeasureExpr dicer : dice.getDicerList()) {

			// This depends only on the diced expression, so every iteration computes the same
			// point.
			Point point = AnalysisCompat.point(dice.getExpr(), _env);

			// The same COLLECT method serves both the attribute-filter case and the parameter
			// case.
			MeasureProtocol.AggExpr.Method method = MeasureProtocol.AggExpr.Method.newBuilder()
					.setPrimitive(MeasureProtocol.AggExpr.Method.Primitive.COLLECT)
					.build();

			// if dicer is a filter on a level attribute ...
			if (dicer.getKind().equals(MeasureExpr.Kind.FILTER)) {

				MeasureProtocol.FilterExpr filterExpr = dicer.getFilter();

				if (filterExpr.getExpr().getKind().equals(MeasureExpr.Kind.ATTRIBUTE)) {

					MeasureProtocol.AttributeExpr attrExpr = filterExpr.getExpr().getAttribute();
					Model model = _env.model();

					Surface.QualifiedLevel qLevel = ProtobufConversion.convert(attrExpr.getQualifiedLevel());
					// The level label is the key used to look up the measure's level in the same
					// dimension.
					Name levelName = qLevel.label();

					Option<Dimension.Level> optLevel = model.lookupLevel(qLevel);
					// An unknown qualified level fails the whole rewrite with an exception instead
					// of leaving the dicer in place.
					if (optLevel.isEmpty()) {
						throw QueryUtils.exceptionResponse("Could not obtain the level for qualified level " + attrExpr.getQualifiedLevel());
					}

					if (point.levels().contains(levelName)) {

						AnnotatedLevel otherLevel = point.levels().apply(levelName);
						Dimension.Level dimLevel = optLevel.get();

						// Only a strictly lower level is moved. When the two levels are equal, or
						// the point has no level under this label, the dicer stays up.
						if (dimLevel.$less(otherLevel.level())) {

							Dimension dim = dimLevel.getDimension();

							// The grouping maps the attribute onto the measure's own level, so the
							// filter's result lines up with the dice's point.
							MeasureProtocol.AggExpr.Grouping.Builder groupingBuilder =
									MeasureProtocol.AggExpr.Grouping.newBuilder()
										.setKind(MeasureProtocol.AggExpr.Grouping.Kind.MAP)
										.setDimension(dim.name().text())
										.setLevel(otherLevel.name().text());

							// The hierarchy is set only when the measure's level annotation names
							// one.
							Option<Dimension.Hierarchy> optHier = otherLevel.hierAnn().optHier();
							if (!optHier.isEmpty()) {
								groupingBuilder.setHierarchy(optHier.get().name().text());
							}

							// The rebuilt filter keeps the original comparisons and disjunction
							// flag. Only its operand changes, from the raw attribute to the
							// collected one.
							down.add(MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.FILTER)
									.setFilter(MeasureProtocol.FilterExpr.newBuilder()
											.setExpr(MeasureExpr.newBuilder()
													.setKind(MeasureExpr.Kind.AGGREGATION)
													.setAggregation(MeasureProtocol.AggExpr.newBuilder()
															.setMethod(method)
															.setExpr(filterExpr.getExpr())
															.addGrouping(groupingBuilder)))
											.addAllComparison(filterExpr.getComparisonList())
											.setIsDisjunction(filterExpr.getIsDisjunction()))
									.build());
							// Skips the fall-through that would also add this dicer to the kept
							// list.
							continue;
						}
					}
				}
			} else if (dicer.getKind().equals(MeasureExpr.Kind.PARAM)) {

				Point otherPoint = AnalysisCompat.point(dicer, _env);
				Order ord = otherPoint.compareOrdered(point);

				// Only a strict LessThan is moved. Equal, greater or incomparable points keep the
				// parameter where it is.
				if (ord == LessThan$.MODULE$) {
					down.add(Helper.aggregateToLevel(dicer, otherPoint, point, method));
					continue;
				}
			}

			up.add(dicer);
		}

		// Kept dicers are added before moved ones, so every moved dicer is applied after the
		// original ones.
		if (!down.isEmpty()) {
			// rewrite to a non-commutative dice-chain
			return MeasureExpr.newBuilder()
					.setKind(MeasureExpr.Kind.DICE)
					.setDice(DiceExpr.newBuilder()
							.setExpr(dice.getExpr())
							.addAllDicer(up)
							.addAllDicer(down)
							.setIsDisjunction(dice.getIsDisjunction()))
					.build();
		} else {
			return query;
		}
	}
}
