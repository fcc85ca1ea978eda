/*
 * Removes a cast when AnalysisCompat.typeOf gives its operand a type equal to the cast's target,
 * returning the bare operand. When that type is unknown or differs, the cast stays.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.CastExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.semantic.ProtobufConversion;
import com.dalbelix.bloxweb.measure.semantic.Types;

import scala.Option;

public class CastSimplify
    extends Rewrite
{
    public CastSimplify(Environment env)
    {
        super(env);
    }

    @Override
    protected MeasureExpr rewriteCast(MeasureExpr expr)
        throws InvalidRequestException
    {
        CastExpr cast = expr.getCast();
        MeasureExpr e = cast.getExpr();

        // The protobuf cast type is converted to a semantic type so the two can be compared with
        // equals.
        Option<Types.T> t = AnalysisCompat.typeOf(e, _env);
        if (t.isDefined() &&
            t.get().equals(ProtobufConversion.convert(cast.getType()))) {
            return e;
        }

        return expr;
    }
}
