/*
 * Applies every rewrite in _rewrites in order as one pass over the expression. Passes repeat until
 * one ends with the same hashCode the expression had before it, and that expression is returned.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;

public class RepeatStrategy extends Strategy
{
    private boolean _log = false;

    public RepeatStrategy(Environment env, boolean log)
    {
        super(env);
        _log = log;
    }

    public RepeatStrategy(Environment env)
    {
        this(env, false);
    }        

    public MeasureExpr rewriteExpr(MeasureExpr measExpr)
        throws Exception
    {
        MeasureExpr nextMeasExpr = measExpr;
        
        int currentHash;
        
        // apply all rewrites until the expression no longer changes
        do 
        { 
            // The stop test compares hash codes only, so the loop ends after the first pass that
            // yields an equal hash and runs again after any pass that changes it.
            currentHash = nextMeasExpr.hashCode();
            
            for (Rewrite rewrite : _rewrites) 
            {
                nextMeasExpr = rewrite.rewriteExpr(nextMeasExpr);
            }
            
        } while (currentHash != nextMeasExpr.hashCode());   
        
        return nextMeasExpr;     
    }
}
