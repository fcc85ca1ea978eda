/*
 * Simplifies measure expressions that involve literal empty relations. Each overridden rewrite
 * hook handles one expression kind and tests its operands with isEmpty. It then returns a rebuilt
 * empty literal, drops the empty operands, or returns the input unchanged. New empty literals get
 * their intersection and type from AnalysisCompat.point and typeOf, evaluated against the shared
 * _env. Existing empty literals are re-targeted by swapping only their intersection or type.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr.Method;
import com.dalbelix.bloxweb.measure.MeasureProtocol.BaseSignature;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Column;
import com.dalbelix.bloxweb.measure.MeasureProtocol.CompositeExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DifferenceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Intersection;
import com.dalbelix.bloxweb.measure.MeasureProtocol.LiteralExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr.Kind;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Op;
import com.dalbelix.bloxweb.measure.MeasureProtocol.OpExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.OverrideExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.ValueType;
import com.dalbelix.bloxweb.measure.MeasureProtocol.WidenExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.cubiql.Helper;
import com.dalbelix.bloxweb.measure.parser.CubiQLUtil;
import com.dalbelix.bloxweb.measure.semantic.Point;
import com.dalbelix.bloxweb.measure.semantic.ProtobufConversion;
import com.dalbelix.bloxweb.measure.semantic.Types.Int$;
import com.dalbelix.bloxweb.measure.semantic.Types.T;

import java.util.ArrayList;
import java.util.List;

import scala.Option;

import static com.dalbelix.bloxweb.measure.cubiql.ProtobufConversion.convert;

/**
 * The rewrite knows when a MeasureExpr represents the empty set.
 */
public class EmptyRewrite extends Rewrite {

    public EmptyRewrite(Environment env) { super(env); }

    /**
     * Only works for LiteralExprs.
     */
    private boolean emptyColumn(Column col) {
        assert col != null;
        // A column counts as empty when Helper.columnSize reports zero entries.
        return Helper.columnSize(col) == 0;
    }

    /**
     * Only LITERAL expressions can be recognised as empty; any other kind returns false even if it
     * would evaluate to nothing.
     */
    private boolean isEmpty(MeasureExpr expr) {
        assert expr != null;
        if (!expr.getKind().equals(Kind.LITERAL))
            return false;
        LiteralExpr literal = expr.getLiteral();
        // ans starts true, so a literal with no columns at all counts as empty. The literals built
        // by makeEmpty rely on this.
        boolean ans = true;
        for (Column col : literal.getColumnList())
            ans &= emptyColumn(col);
        // A TOP_SINGLETON literal is never treated as empty, whatever its columns hold.
        return !(literal.getKind().equals(LiteralExpr.Kind.TOP_SINGLETON)) && ans;
    }

    /**
     * Builds a LITERAL with a signature but no columns, so isEmpty accepts it. The intersection is
     * stripped of hierarchies first. A SINGLETON value type is attached only when tOpt is defined.
     */
    private MeasureExpr makeEmpty(Intersection inter, Option<T> tOpt) {
        assert inter != null;
        assert tOpt != null;
        BaseSignature.Builder bsb = BaseSignature.newBuilder()
            .setIntersection(CubiQLUtil.forgetHierarchies(inter));
        if (tOpt.isDefined())
            bsb.setType(ValueType.newBuilder()
                      .setKind(ValueType.Kind.SINGLETON).setType(
                          ProtobufConversion.convert(tOpt.get()))
            );
        return MeasureExpr.newBuilder().setKind(Kind.LITERAL).setLiteral(
            LiteralExpr.newBuilder().setSignature(bsb)).build();
    }

    /**
     * Keeps the literal's columns and type and replaces only the signature's intersection, which
     * is set exactly as given.
     */
    private MeasureExpr changeEmptyInter(MeasureExpr expr, Intersection inter) {
        assert expr != null;
        assert isEmpty(expr);
        assert inter != null;
        LiteralExpr literal = expr.getLiteral();
        BaseSignature sig = literal.getSignature();
        return expr.toBuilder().setLiteral(
                literal.toBuilder().setSignature(sig.toBuilder().setIntersection(inter)))
            .build();
    }

    /**
     * Rebuilds a fresh empty literal on the same intersection, so the old type is replaced by
     * tOpt, or removed when tOpt is empty.
     */
    private MeasureExpr changeEmptyType(MeasureExpr expr, Option<T> tOpt) {
        assert expr != null;
        assert isEmpty(expr);
        assert tOpt != null;
        return makeEmpty(expr.getLiteral().getSignature().getIntersection(), tOpt);
    }

    private MeasureExpr makeEmpty(Intersection inter) {
        return makeEmpty(inter, Option.empty());
    }

    private MeasureExpr makeEmpty(Point pnt) {
        return makeEmpty(convert(pnt.intersection()), Option.empty());
    }

    private MeasureExpr makeEmpty(Point pnt, T tpe) {
        return makeEmpty(convert(pnt.intersection()), Option.apply(tpe));
    }

    private MeasureExpr makeEmpty(Point pnt, Option<T> tpe) {
        return makeEmpty(convert(pnt.intersection()), tpe);
    }

    @Override
    protected MeasureExpr rewriteAggregation(MeasureExpr expr)
            throws InvalidRequestException {
        assert expr != null;
        AggExpr agg = expr.getAggregation();
        Method method = agg.getMethod();
        MeasureExpr aggExpr = agg.getExpr();
        // Only primitive aggregation methods over an empty operand are simplified; the point is
        // that of the whole aggregation.
        if (isEmpty(aggExpr) && method.hasPrimitive()) {
            Point point = AnalysisCompat.point(expr, _env);
            switch (method.getPrimitive()) {
                case COUNT:
                    // Counting an empty relation yields an empty Int-typed literal at the
                    // aggregated intersection.
                    return makeEmpty(point, Int$.MODULE$);
                case TOTAL:
                    // A total of an empty operand keeps the operand's type and is only moved to
                    // the aggregated intersection.
                    return changeEmptyInter(aggExpr, convert(point.intersection()));
                default:
                    return expr;
            }
        }
        return expr;
    }

    @Override
    protected MeasureExpr rewriteOverride(MeasureExpr expr)
            throws InvalidRequestException {
        assert expr != null;
        OverrideExpr over = expr.getOverride();
        // Collects the non-empty operands in their original order. For example, [empty, A, empty,
        // B] leaves [A, B].
        List<MeasureExpr> exprs = new ArrayList<MeasureExpr>();
        for (MeasureExpr me : over.getExprList()) {
            if (!isEmpty(me))
                exprs.add(me);
        }
        // With no survivors the result is an empty literal at the override's point and type. One
        // survivor replaces the override. If nothing was removed, the original is returned.
        // Otherwise the override is rebuilt with the survivors.
        if (exprs.isEmpty())
            return makeEmpty(AnalysisCompat.point(expr, _env), AnalysisCompat.typeOf(expr, _env));
        else if (exprs.size() == 1)
            return exprs.get(0);
        else if (exprs.size() == over.getExprCount())
            return expr;
        else
            return MeasureExpr.newBuilder()
                    .setKind(Kind.OVERRIDE)
                    .setOverride(over.toBuilder()
                                 .clearExpr()
                                 .addAllExpr(exprs))
                    .build();
    }

    @Override
    protected MeasureExpr rewriteOp(MeasureExpr expr)
            throws InvalidRequestException {
        assert expr != null;
        // Point and type are computed up front for every op kind, including kinds that end up
        // unchanged.
        Point point = AnalysisCompat.point(expr, _env);
        Option<T> tOpt = AnalysisCompat.typeOf(expr, _env);
        OpExpr op = expr.getOp();
        Op o = op.getOp();
        switch (o.getKind()) {
            // Unary scalar operations
            case ABS: case POW: case LOG: case SQRT: case TO_LOWER:
            case TO_UPPER: case NEGATE:
                // A unary scalar operation of an empty input is empty.
                if (isEmpty(op.getExpr(0)))
                    return makeEmpty(point, tOpt);
                break;
            // Binary scalar operations
            case ADD: case SUBTRACT: case MULTIPLY: case DIVIDE:
                // A binary arithmetic operation is empty if either side is empty. Op kinds not
                // listed fall through unchanged.
                if (isEmpty(op.getExpr(0)) || isEmpty(op.getExpr(1)))
                    return makeEmpty(point, tOpt);
                break;
            default:
                break;
        }
        return expr;
    }

    @Override
    protected MeasureExpr rewriteDrop(MeasureExpr expr)
            throws InvalidRequestException {
        assert expr != null;
        MeasureExpr de = expr.getDrop().getExpr();
        // Dropping from an empty literal gives the same intersection with the value type removed.
        if (isEmpty(de))
            return changeEmptyType(de, Option.empty());
        else
            return expr;
    }

    @Override
    protected MeasureExpr rewriteComposite(MeasureExpr expr)
            throws InvalidRequestException {
        assert expr != null;
        CompositeExpr comp = expr.getComposite();
        // For a union, empty operands are removed. If exactly one remains, it replaces the union.
        // Otherwise the union is rebuilt with what remains, which is an operand-less union when
        // every operand was empty.
        if (comp.getKind().equals(CompositeExpr.Kind.UNION)) {
            boolean edited = false;
            List<MeasureExpr> exprs = new ArrayList<MeasureExpr>();
            for (MeasureExpr me : comp.getExprList()) {
                if (isEmpty(me))
                    edited = true;
                else
                    exprs.add(me);
            }
            if (edited) {
                if (exprs.size() == 1)
                    return exprs.get(0);
                else
                    return MeasureExpr.newBuilder()
                        .setKind(Kind.COMPOSITE)
                        .setComposite(comp.toBuilder().clearExpr().addAllExpr(exprs))
                        .build();
            } else
                return expr;
        } else
            for (MeasureExpr me : comp.getExprList()) {
                // For any non-union composite kind, the first empty operand found is returned as
                // the whole result.
                if (isEmpty(me))
                    return me;
            }

        return expr;
    }

    @Override
    protected MeasureExpr rewriteWiden(MeasureExpr expr)
            throws InvalidRequestException {
        assert expr != null;
        WidenExpr wid = expr.getWiden();
        MeasureExpr widExp = wid.getExpr();
        // The empty operand is moved to the greatest lower bound of the widen target's point and
        // the operand's own point.
        if (isEmpty(widExp))
            return changeEmptyInter(widExp,
                                    convert(Point.of(convert(wid.getInter(), _state),
                                                     _env.premodel())
                                            .glb(AnalysisCompat.point(widExp, _env))
                                            .intersection()));
        else
            return expr;
    }

    @Override
    protected MeasureExpr rewriteDice(MeasureExpr expr)
            throws InvalidRequestException {
        assert expr != null;
        DiceExpr dice = expr.getDice();
        MeasureExpr exp = dice.getExpr();
        // Dicing an empty relation returns that empty relation itself.
        if (isEmpty(exp))
            return exp;
        else if (dice.hasIsDisjunction()
                 && dice.getIsDisjunction()) {
            // In the disjunctive case empty dicers are removed. If none remain, the result is
            // empty at the diced expression's point and type.
            boolean edited = false;
            List<MeasureExpr> dicers = new ArrayList<MeasureExpr>();
            for (MeasureExpr me : dice.getDicerList()) {
                if (isEmpty(me))
                    edited = true;
                else
                    dicers.add(me);
            }
            if (edited && dicers.isEmpty())
                return makeEmpty(AnalysisCompat.point(exp, _env),
                                 AnalysisCompat.typeOf(exp, _env));
            else if (edited)
                return MeasureExpr.newBuilder()
                    .setKind(Kind.DICE)
                    .setDice(dice.toBuilder()
                             .clearDicer()
                             .addAllDicer(dicers))
                    .build();
            else
                return expr;
        }
        else
            for (MeasureExpr me : dice.getDicerList()) {
                // This loop also covers dices whose isDisjunction flag is unset, which are treated
                // as conjunctive.
                if (isEmpty(me))
                    // In the conjunctive version, if one dicer is empty,
                    // the result is empty (for a well intersected input)
                    return makeEmpty(AnalysisCompat.point(exp, _env),
                                     AnalysisCompat.typeOf(exp, _env));
            }
        return expr;
    }

    @Override
    protected MeasureExpr rewriteDifference(MeasureExpr expr)
            throws InvalidRequestException {
        assert expr != null;
        DifferenceExpr diff = expr.getDifference();
        MeasureExpr left = diff.getLeft();
        MeasureExpr right = diff.getRight();
        // Both cases yield left: an empty left stays empty, and subtracting an empty right changes
        // nothing.
        if (isEmpty(left)
                || isEmpty(right))
            return left;
        else
            return expr;
    }
}
