/*
 * Rewrites an expression by first running the inherited Strategy rewrite and then passing the
 * result through each rewrite in _rewrites once, in list order.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;

public class BottomUpStrategy
    extends Strategy
{
    private final boolean _log;

    public BottomUpStrategy(Environment env, boolean log)
    {
        super(env);

        _log = log;
    }

    public BottomUpStrategy(Environment env)
    {
        // Defaults the log flag to false.
        this(env, false);
    }

    @Override
    public MeasureExpr rewriteExpr(MeasureExpr expr)
        throws Exception
    {
        assert expr != null;

        // Each rewrite receives the previous rewrite's output, so list order decides which rule
        // sees which tree.
        MeasureExpr retval = super.rewriteExpr(expr);

        // apply rewrites on new tree
        for (Rewrite rewrite : _rewrites) {
            // TODO: provide call back so each rewrite can indicate progress
            retval = rewrite.rewriteExpr(retval);
        }
        
        return retval;
    }
}
