/*
 * Desugars an override into a union tagged functional: the first part is kept as it is, and every
 * later part is differenced against the drop of all parts before it. creatPosAccum builds that
 * running drop, and unionExpr builds each union, returning a lone element unwrapped. Example for
 * override(a, b, c): union(a, difference(b, drop(a)), difference(c, union(drop(a), drop(b)))),
 * with only the outer union annotated.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Annotation;
import com.dalbelix.bloxweb.measure.MeasureProtocol.CompositeExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DifferenceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DropExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.OverrideExpr;
import com.dalbelix.bloxweb.measure.parser.CubiQLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DesugarOverride
    extends Rewrite
{
    public DesugarOverride(Environment env)
    {
        super(env);
    }
    
    private MeasureExpr unionExpr(List<MeasureExpr> exprs, boolean functional)
    {
        assert exprs != null;
        // An empty list trips this assert when assertions are on; a single element is returned
        // with no union and no annotation.
        assert exprs.size() > 0;
        
        if (exprs.size() == 1) {
            return exprs.get(0);
        }
        
        MeasureExpr.Builder builder = MeasureExpr.newBuilder().
            setKind(MeasureExpr.Kind.COMPOSITE).
            setComposite(CompositeExpr.newBuilder().
                         setKind(CompositeExpr.Kind.UNION).
                         addAllExpr(exprs));

        if (functional) {
            builder.addAnnotation(Annotation.newBuilder().
                                  setName("functional").
                                  setValues(CubiQLUtil.booleanToColumn(true)));
        }

        return builder.build();
    }
    
    private MeasureExpr dropExpr(MeasureExpr e)
    {
        assert e != null;

        return MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.DROP).
            setDrop(DropExpr.newBuilder().setExpr(e)).build();
    }

    private MeasureExpr creatPosAccum(MeasureExpr pos, MeasureExpr neg)
    {
        assert neg != null;
        
        // The first call has pos null and yields drop(neg) alone. Later calls wrap the previous
        // accumulator and the new drop in a non-functional two-way union, so for four parts the
        // third accumulator nests as union(union(drop(a), drop(b)), drop(c)).
        MeasureExpr diff = dropExpr(neg);
        if (pos == null) {
            return diff;
        } else {
            return unionExpr(Arrays.asList(pos, diff), false);
        }
    }
    
    @Override
    protected MeasureExpr rewriteOverride(MeasureExpr expr)
        throws InvalidRequestException
    {
        assert expr != null;
        assert expr.getKind().equals(MeasureExpr.Kind.OVERRIDE);
        
        OverrideExpr override = expr.getOverride();
        
        MeasureExpr pos = null;
        List<MeasureExpr> exprs = new ArrayList<MeasureExpr>();
        
        for (MeasureExpr mExpr : override.getExprList()) {
            // pos is null only for the first part, which enters the union unchanged.
            if (pos == null) {
                exprs.add(mExpr);
            } else {
                exprs.add(MeasureExpr.newBuilder().setKind(MeasureExpr.Kind.DIFFERENCE).
                          setDifference(DifferenceExpr.newBuilder().
                                        setLeft(mExpr).setRight(pos)).build());
            }

            pos = creatPosAccum(pos, mExpr);
        }
        
        return unionExpr(exprs, true);
    }
}
