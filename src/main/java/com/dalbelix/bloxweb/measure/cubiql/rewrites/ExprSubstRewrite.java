/*
 * Replaces an expression with a substitute registered in the model's pre- or post-substitution
 * map, chosen by the phase fixed at construction. The map key is the expression's surface id. A
 * substitute expression must match the original's point and value type, otherwise an exception
 * response is thrown. A substitute predicate is wrapped into a METRIC expression whose base
 * signature is built from the original's point and type.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol;
import com.dalbelix.bloxweb.measure.MeasureProtocol.BaseSignature;
import com.dalbelix.bloxweb.measure.MeasureProtocol.ExprSubst.Phase;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Intersection;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr.Kind;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Metric;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MetricExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Signature;
import com.dalbelix.bloxweb.measure.QueryUtils;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.cubiql.ProtobufConversion;
import com.dalbelix.bloxweb.measure.parser.CubiQLUtil;
import com.dalbelix.bloxweb.measure.parser.IdentState$;
import com.dalbelix.bloxweb.measure.semantic.Point;
import com.dalbelix.bloxweb.measure.semantic.Predicate;
import com.dalbelix.bloxweb.measure.semantic.Types.T;

import scala.Option;
import scala.Tuple2;
import scala.collection.Map;
import scala.math.BigInt;
import scala.util.Either;

public class ExprSubstRewrite extends Rewrite {

    /**
     * Selects which substitution map rewriteExpr reads; it is set once and never changes.
     */
    protected final Phase _phase;

    public ExprSubstRewrite(Environment env, Phase phase) {
        super(env);
        assert phase != null;
        _phase = phase;
    }

    // Change to a more usable type?
    private String typeMessage(Option<T> tOpt) {
        // Builds the type fragment of a mismatch error message, covering both a present and an
        // absent type.
        if (tOpt.isDefined())
            return "with " + tOpt.get().toString();
        else
            return "which has no type";
    }

    @Override
    public MeasureExpr rewriteExpr(MeasureExpr expr)
        throws InvalidRequestException {
        Map<BigInt, Tuple2<MeasureExpr,
                                     Either<MeasureExpr, Predicate>>>
            substMap;
        // Any phase other than PRE reads postSubsts.
        if (_phase.equals(Phase.PRE))
            substMap = _env.model().preSubsts();
        else
            substMap = _env.model().postSubsts();

        // An empty map returns before any surface id computation.
        if (substMap.isEmpty())
            return expr;

        BigInt id;
        try {
            // Any exception while computing the surface id leaves the expression unchanged rather
            // than failing the rewrite.
            id = AnalysisCompat.surfaceId(expr,
                           IdentState$.MODULE$.fromModel(_env.model()));
        } catch (Exception e) {
            return expr;
        }
        if (substMap.contains(id)) {
            Point pnt = AnalysisCompat.point(expr, _env);
            Option<T> tOpt = AnalysisCompat.typeOf(expr, _env);
            Tuple2<MeasureExpr,
                   Either<MeasureExpr, Predicate>>
                newTplMeasure = substMap.apply(id);
            Either<MeasureExpr, Predicate> newMeasure =
                newTplMeasure._2();
            // A Left holds a replacement expression; the first element of the tuple is not used
            // here.
            if (newMeasure.isLeft()) {
                MeasureExpr newMeasureExpr = newMeasure.left().get();
                Point newPoint = AnalysisCompat.point(
                    newMeasureExpr, _env);
                Option<T> newTypeOpt =
                    AnalysisCompat.typeOf(newMeasureExpr, _env);
                // Points are compared with equals, so the substitute must live on exactly the same
                // intersection.
                if (! newPoint.equals(pnt))
                    QueryUtils.throwExceptionResponse(
                        "Cannot replace expression " + expr
                            + " with intersection " + pnt
                            + "by expression " + newMeasureExpr
                            + " with intersection " + newPoint + ".");
                // Type options are compared whole, so a typed original and an untyped substitute,
                // or the reverse, count as a mismatch.
                if (! newTypeOpt.equals(tOpt)) {
                    String oldTypeMessage = typeMessage(tOpt);
                    String newTypeMessage = typeMessage(newTypeOpt);
                    QueryUtils.throwExceptionResponse(
                        "Cannot replace expression " + expr + " "
                            + oldTypeMessage + " " + pnt
                            + "by expression " + newMeasureExpr + " "
                            + newTypeMessage + ".");
                }
                return newMeasureExpr;
            } else {
                // A Right holds a predicate, which becomes the metric's body on the original
                // expression's intersection.
                Predicate pred = newMeasure.right().get();
                Intersection inter = ProtobufConversion.convert(pnt.intersection());
                BaseSignature.Builder builder =
                    BaseSignature.newBuilder()
                    .setIntersection(CubiQLUtil.forgetHierarchies(inter));
                // Without a type, the signature carries only the hierarchy-free intersection.
                if (tOpt.isDefined()) {
                    MeasureProtocol.ValueType.Kind kind;
                    // A functional original gets a SINGLETON value type, and any other gets SET.
                    if (AnalysisCompat.isFunctional(expr, _env))
                        kind = MeasureProtocol.ValueType.Kind.SINGLETON;
                    else
                        kind = MeasureProtocol.ValueType.Kind.SET;
                    builder.setType(
                        MeasureProtocol.ValueType.newBuilder().setKind(kind)
                        .setType(com.dalbelix.bloxweb.measure.semantic
                          .ProtobufConversion.convert(tOpt.get())));
                }
                Signature.Builder sigBuilder =
                    Signature.newBuilder().setKind(Signature.Kind.BASE)
                    .setBaseSignature(builder);
                Metric.Builder metricBuilder = Metric.newBuilder()
                    .setSignature(sigBuilder)
                    .setPredicate(
                        com.dalbelix.bloxweb.measure.semantic
                          .ProtobufConversion.convert(pred));
                return MeasureExpr.newBuilder().setKind(Kind.METRIC)
                    .setMetric(MetricExpr.newBuilder().setMetric(metricBuilder))
                    .build();
            }
        } else
            return expr;
    }
}
