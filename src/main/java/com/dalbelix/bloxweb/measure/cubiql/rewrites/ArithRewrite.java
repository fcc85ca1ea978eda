/*
 * Removes arithmetic identity operands from binary ops: x+0, 0+x, x-0, x*1, 1*x and x/1 each keep
 * only x. The point of the kept operand is then compared with the glb of both operand points. When
 * they differ, the kept operand is wrapped in a WIDEN carrying that glb's intersection.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Op;
import com.dalbelix.bloxweb.measure.MeasureProtocol.OpExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.WidenExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.cubiql.Helper;
import com.dalbelix.bloxweb.measure.cubiql.ProtobufConversion;
import com.dalbelix.bloxweb.measure.semantic.Point;

import java.util.Optional;

public class ArithRewrite
    extends Rewrite
{
    public ArithRewrite(Environment env)
    {
        super(env);
    }

    @Override
    protected MeasureExpr rewriteOp(MeasureExpr expr)
        throws InvalidRequestException
    {
        OpExpr opExpr = expr.getOp();
        Op op = opExpr.getOp();

        // Only ops with exactly two operands are considered; others are returned as they are.
        if (opExpr.getExprCount() != 2) {
            return expr;
        }
        
        MeasureExpr e1 = opExpr.getExpr(0);
        MeasureExpr e2 = opExpr.getExpr(1);

        Optional<MeasureExpr> result = Optional.empty();
        
        if (op.getKind().equals(Op.Kind.ADD)) {
            if (Helper.isZero(e1)) {
                result = Optional.of(e2);
            } else if (Helper.isZero(e2)) {
                result = Optional.of(e1);
            }
        } else if (op.getKind().equals(Op.Kind.SUBTRACT)) {
            // Subtract and divide test only the right operand, since 0-x and 1/x do not reduce to
            // x.
            if (Helper.isZero(e2)) {
                result = Optional.of(e1);
            }
        } else if (op.getKind().equals(Op.Kind.MULTIPLY)) {
            if (Helper.isOne(e1)) {
                result = Optional.of(e2);
            } else if (Helper.isOne(e2)) {
                result = Optional.of(e1);
            }
        } else if (op.getKind().equals(Op.Kind.DIVIDE)) {
            if (Helper.isOne(e2)) {
                result = Optional.of(e1);
            }
        }
        
        if (result.isPresent()) {
            MeasureExpr retained = result.get();

            // Example: for m+0, p1 is the point of m and p2 is point(m).glb(point(0)). When the
            // two points are equal, m is returned alone; otherwise m is widened to
            // p2.intersection().
            Point p1 = AnalysisCompat.point(retained, _env);
            Point p2 =
                AnalysisCompat.point(e1, _env).glb(AnalysisCompat.point(e2, _env));
            if (p2.equals(p1)) {
                return retained;
            } else {
                return MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.WIDEN).
                    setWiden(WidenExpr.newBuilder().
                             setExpr(retained).
                             setInter(ProtobufConversion.convert(p2.intersection())))
                    .build();
            }
        }

        // When no identity applies, the op is left as it was.
        return expr;
    }
}
