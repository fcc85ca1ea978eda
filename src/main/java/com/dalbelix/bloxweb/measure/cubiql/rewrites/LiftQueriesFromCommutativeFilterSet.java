/*
 * Splits a composite of filters into the members that are materialized and those that are not. The
 * materialized members become one measure, either the single filter or an INTERSECTION of them.
 * Each unmaterialized filter is then rebuilt to apply its comparisons to that measure instead of
 * its own operand. Two or more rebuilt filters are joined in an INTERSECTION. If every member
 * falls on the same side, the composite is returned unchanged.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.CompositeExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.FilterExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;

import java.util.ArrayList;
import java.util.List;

/**
 *	Move the materialized queries inside the intersection and apply the
 *	remaining unmaterialized queries on top of it.
 */
public class LiftQueriesFromCommutativeFilterSet extends OptimizeCommutativeFilterSet {

	public LiftQueriesFromCommutativeFilterSet(Environment env) {
		super(env);
	}

	/**
	 * Example: members F1 and F2 (materialized) with G (not) become filter(INTERSECTION(F1, F2) by
	 * G's comparisons), with no outer composite.
	 */
	@Override
	protected MeasureExpr optimize(MeasureExpr query)
			throws InvalidRequestException {

		// filters for which there is no materialized value
		List<MeasureExpr> unmaterialized = new ArrayList<>();
		// filters for which there is a materialized value
		List<MeasureExpr> materialized = new ArrayList<>();

		for (MeasureExpr subTerm : query.getComposite().getExprList()) {

			// Members must be filters since substituteSubMeasure reads their filter fields. This
			// is checked only when assertions are enabled.
			assert subTerm.getKind() == MeasureExpr.Kind.FILTER;

			if (!AnalysisCompat.isMaterialized(subTerm, _env)) {
				unmaterialized.add(subTerm);
			} else {
				materialized.add(subTerm);
			}
		}

		// only do something if the composite is not completely materialized or
		// unmaterialized
		if (materialized.size() == 0 || unmaterialized.size() == 0) {
			// An all-materialized or all-unmaterialized set has nothing to move, so the same query
			// comes back.
			return query;
		}

		return liftQueryFilters(unmaterialized, createCFS(materialized));
	}

	private static MeasureExpr createCFS(List<MeasureExpr> cfs) {

		// One materialized filter stands alone instead of forming a one-element intersection.
		if (cfs.size() == 1) {
			return cfs.get(0);
		}

		CompositeExpr.Builder cfsBuilder = CompositeExpr.newBuilder();
		cfsBuilder.setKind(CompositeExpr.Kind.INTERSECTION);
		cfsBuilder.addAllExpr(cfs);

		return MeasureExpr.newBuilder()
				.setKind(MeasureExpr.Kind.COMPOSITE)
				.setComposite(cfsBuilder.build())
				.build();
	}

	private MeasureExpr liftQueryFilters(
			List<MeasureExpr> unmaterialized,
			MeasureExpr cfs) {

		// A single unmaterialized filter is returned bare, without a composite.
		if (unmaterialized.size() == 1) {
			return substituteSubMeasure(unmaterialized.get(0), cfs);
		}

		CompositeExpr.Builder composite = CompositeExpr.newBuilder();
		composite.setKind(CompositeExpr.Kind.INTERSECTION);

		// Each unmaterialized filter gets the same combined measure as its operand, in the
		// original member order.
		for (MeasureExpr filter : unmaterialized) {
			composite.addExpr(substituteSubMeasure(filter, cfs));
		}

		return MeasureExpr.newBuilder()
				.setKind(MeasureExpr.Kind.COMPOSITE)
				.setComposite(composite.build())
				.build();
	}

	private MeasureExpr substituteSubMeasure(
			MeasureExpr query,
			MeasureExpr measure) {

		// The filter's old operand is dropped. Its comparisons and disjunction flag are kept.
		FilterExpr filter = query.getFilter();
		FilterExpr.Builder filterBuilder = FilterExpr.newBuilder();
		filterBuilder.setExpr(measure);
		// The flag is copied only if it was set, so an absent flag is not turned into false.
		if (filter.hasIsDisjunction()) {
			filterBuilder.setIsDisjunction(filter.getIsDisjunction());
		}
		filterBuilder.addAllComparison(filter.getComparisonList());

		return MeasureExpr.newBuilder()
				.setKind(MeasureExpr.Kind.FILTER)
				.setFilter(filterBuilder.build())
				.build();
	}

}
