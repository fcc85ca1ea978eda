package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;

import scala.math.BigInt;

/**
 *	Applies rewrites from inside out.
 *
 *	This is essentially a recursive top-down rewrite... the difference is that
 *	each recursion returns the rewritten form of each subterm to be substituted
 *	in from the leaf nodes upwards.
 */
public class InnermostStrategy extends Strategy {

	public InnermostStrategy(Environment env) {
		super(env);
	}

	/**
	 * Runs the base strategy's rewrite once, then reapplies every rewrite in list order until the
	 * surface id stops changing.
	 */
	@Override
	public MeasureExpr rewriteExpr(MeasureExpr query) throws Exception {

		assert query != null;

		MeasureExpr oldQuery = super.rewriteExpr(query);

		do {
			// compute id's of the current measure expression
			BigInt id = AnalysisCompat.surfaceId(oldQuery, _state);

			// create a new query by applying the rewrite rules
			MeasureExpr newQuery = oldQuery;
			for (Rewrite rewrite : _rewrites) {
				newQuery = rewrite.rewriteExpr(newQuery);
			}

			// finish when nothing changed
			if (id.equals(AnalysisCompat.surfaceId(newQuery, _state))) {
				return newQuery;
			} else {
				oldQuery = newQuery;
			}

		} while (true);
	}
}
