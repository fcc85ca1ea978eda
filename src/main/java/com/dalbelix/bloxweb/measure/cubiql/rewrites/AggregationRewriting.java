/*
 * Abstract Rewrite base for aggregation rewrites; it only forwards the environment to Rewrite.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.measure.Environment;

abstract class AggregationRewriting
    extends Rewrite
{
    protected AggregationRewriting(Environment env)
    {
        super(env);
    }
}
