/*
 * Gives aggregation groupings a total order by comparing kind, then label, then dimension, then
 * level, and the first field that differs decides the result. For label and dimension, a grouping
 * that has the field sorts before one that lacks it, and two present values compare by their
 * natural order.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.measure.MeasureProtocol;

import java.util.Comparator;

/**
 *	Orders groupings by kind, then label, then dimension, then level.
 */
enum GroupingComparator implements Comparator<MeasureProtocol.AggExpr.Grouping> {
	/**
	 * Single stateless instance, so one comparator can be shared by every sort.
	 */
	INSTANCE;

	@Override
	public int compare(
			MeasureProtocol.AggExpr.Grouping grouping1,
			MeasureProtocol.AggExpr.Grouping grouping2) {

		assert grouping1 != null;
		assert grouping2 != null;

		// Kinds compare by their enum declaration order, so kind outranks every later field.
		int kindCompare = grouping1.getKind().compareTo(grouping2.getKind());
		if (kindCompare != 0) {
			return kindCompare;
		}

		// Example: a labelled grouping against an unlabelled one of the same kind returns -1 here,
		// and dimensions are never looked at.
		if (grouping1.hasLabel() && !grouping2.hasLabel()) {
			return -1;
		} else if (!grouping1.hasLabel() && grouping2.hasLabel()) {
			return 1;
		} else if (grouping1.hasLabel() && grouping2.hasLabel()) {
			int compare = grouping1.getLabel().compareTo(grouping2.getLabel());
			if (compare != 0) {
				return compare;
			}
		}

		if (grouping1.hasDimension() && !grouping2.hasDimension()) {
			return -1;
		} else if (!grouping1.hasDimension() && grouping2.hasDimension()) {
			return 1;
		} else if (grouping1.hasDimension() && grouping2.hasDimension()) {
			int compare = grouping1.getDimension().compareTo(grouping2.getDimension());
			if (compare != 0) {
				return compare;
			}
		}

		// A grouping with a level sorts before one without, and two levels compare by their
		// natural order.
		if (grouping1.hasLevel() && !grouping2.hasLevel()) {
			return -1;
		} else if (!grouping1.hasLevel() && grouping2.hasLevel()) {
			return 1;
		} else if (grouping1.hasLevel() && grouping2.hasLevel()) {
			return grouping1.getLevel().compareTo(grouping2.getLevel());
		} else {
			// Hierarchy is never consulted, so groupings that differ only in hierarchy compare as
			// 0.
			return 0;
		}
	}
}
