/*
 * Builds protobuf MeasureProtocol messages that describe measure expressions: metrics, attributes,
 * literals, operator applications, aggregations, dices, filters, composites, drops and widenings.
 * Small leaf factories make the parts: types, ops, literal values, groupings, comparisons and
 * qualified levels. The expression builders wrap these parts into a MeasureExpr whose Kind matches
 * the one payload field they set. No state is shared, so callers nest calls to build a tree
 * bottom-up, and subclasses that implement spec() can call these static helpers unqualified.
 * Argument checks are Java asserts, which run only when assertions are enabled with -ea.
 */
package com.dalbelix.bloxweb.measure.protobuf;

import com.dalbelix.bloxweb.measure.MeasureProtocol;
import com.dalbelix.bloxweb.measure.parser.CubiQLUtil;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Static methods to facilitate the declarative specification of measure
 * queries.
 */
public abstract class MeasureSpec {

  /** The expression this specification describes. */
  public abstract MeasureProtocol.MeasureExpr spec();

  /**
   * Builds a Type with only its kind set; the typeX helpers below all delegate here.
   */
  public static MeasureProtocol.Type type(MeasureProtocol.Type.Kind kind) {
    return MeasureProtocol.Type.newBuilder()
       .setKind(kind)
       .build();
  }

  /**
   * These helpers are static final, so a subclass cannot hide them with a static method of the
   * same signature.
   */
  public static final MeasureProtocol.Type typeString() {
    return type(MeasureProtocol.Type.Kind.STRING);
  }

  public static final MeasureProtocol.Type typeInt() {
    return type(MeasureProtocol.Type.Kind.INT);
  }

  public static final MeasureProtocol.Type typeFloat() {
    return type(MeasureProtocol.Type.Kind.FLOAT);
  }

  public static final MeasureProtocol.Type typeBoolean() {
    return type(MeasureProtocol.Type.Kind.BOOLEAN);
  }

  public static final MeasureProtocol.Type typeDecimal() {
    return type(MeasureProtocol.Type.Kind.DECIMAL);
  }

  /**
   * The string is stored as the metric name as is; the private measure overload then tags the
   * wrapper with kind METRIC so the kind and the populated field agree.
   */
  public static MeasureProtocol.MeasureExpr metric(String name) {
    assert name != null;
    assert name.length() > 0;
    return measure(MeasureProtocol.MetricExpr.newBuilder()
                                    .setName(name)
                                    .build());
  }

  /**
   * Gives a MeasureExpr of kind LITERAL, the same shape the comparison builders below place inside
   * a Comparison.
   */
  public static MeasureProtocol.MeasureExpr valueExpr(MeasureProtocol.LiteralExpr expr) {
    assert expr != null;
    return MeasureProtocol.MeasureExpr.newBuilder()
                            .setKind(MeasureProtocol.MeasureExpr.Kind.LITERAL)
                            .setLiteral(expr)
                            .build();
  }

  /**
   * The WidenExpr builder is passed unbuilt; protobuf-java's setWiden(Builder) builds it when the
   * outer message is built, so no explicit build() is needed on the inner message.
   */
  public static MeasureProtocol.MeasureExpr widen(MeasureProtocol.MeasureExpr expr,
                                 MeasureProtocol.Intersection intersection) {
    assert expr != null;
    assert intersection != null;
    return MeasureProtocol.MeasureExpr.newBuilder()
                            .setKind(MeasureProtocol.MeasureExpr.Kind.WIDEN)
                            .setWiden(MeasureProtocol.WidenExpr.newBuilder()
                                                   .setExpr(expr)
                                                   .setInter(intersection))
                            .build();
  }

  /**
   * Builds its qualified level inline with all three parts set, unlike the two-argument
   * qualifiedLevel, which leaves hierarchy unset.
   */
  public static MeasureProtocol.MeasureExpr attribute(String dimension,
                                   String hierarchy,
                                   String level,
                                   String attribute) {
    assert dimension != null;
    assert dimension.length() > 0;
    assert hierarchy != null;
    assert hierarchy.length() > 0;
    assert level != null;
    assert level.length() > 0;
    assert attribute != null;
    assert attribute.length() > 0;
    MeasureProtocol.QualifiedLevel qualifiedLevel =
      MeasureProtocol.QualifiedLevel.newBuilder()
              .setDimension(dimension)
              .setHierarchy(hierarchy)
              .setLevel(level)
              .build();
    return measure(MeasureProtocol.AttributeExpr.newBuilder()
                                  .setQualifiedLevel(qualifiedLevel)
                                  .setAttribute(attribute)
                                  .build()
              );
  }

  /**
   * An Op carries no operand count. Whether it gets one or two operands depends only on whether
   * unary or binary wraps it.
   */
  public static MeasureProtocol.Op negate () {
    return MeasureProtocol.Op.newBuilder()
                    .setKind(MeasureProtocol.Op.Kind.NEGATE)
                    .build();
  }

  public static MeasureProtocol.Op sqrt() {
    return MeasureProtocol.Op.newBuilder()
                    .setKind(MeasureProtocol.Op.Kind.SQRT)
                    .build();
  }

  /**
   * Like the other no-argument Op factories, this sets only the kind and nothing else.
   */
  public static MeasureProtocol.Op log() {
    return MeasureProtocol.Op.newBuilder()
                    .setKind(MeasureProtocol.Op.Kind.LOG)
                    .build();
  }

  public static MeasureProtocol.Op upper() {
    return MeasureProtocol.Op.newBuilder()
                    .setKind(MeasureProtocol.Op.Kind.TO_UPPER)
                    .build();
  }

  public static MeasureProtocol.Op lower() {
    return MeasureProtocol.Op.newBuilder()
                    .setKind(MeasureProtocol.Op.Kind.TO_LOWER)
                    .build();
  }

  /**
   * Kind NAMED is the only Op kind here that also carries a name string.
   */
  public static MeasureProtocol.Op namedOp(String name) {
    assert name != null;
    assert name.length() > 0;
    return MeasureProtocol.Op.newBuilder()
                    .setKind(MeasureProtocol.Op.Kind.NAMED)
                    .setName(name)
                    .build();
  }

  /**
   * Accepts any Op.Kind, so it also builds kinds that the dedicated factories above produce, such
   * as ADD.
   */
  public static MeasureProtocol.Op unaryOp(MeasureProtocol.Op.Kind kind) {
    return MeasureProtocol.Op.newBuilder()
                    .setKind(kind)
                    .build();
  }

  /**
   * Wraps a single operand, so the OpExpr's expr list has exactly one element.
   */
  public static MeasureProtocol.MeasureExpr unary(MeasureProtocol.Op op, MeasureProtocol.MeasureExpr expr) {
    assert op != null;
    assert expr != null;
    return MeasureProtocol.MeasureExpr.newBuilder()
                            .setKind(MeasureProtocol.MeasureExpr.Kind.OP)
                            .setOp(MeasureProtocol.OpExpr.newBuilder()
                                              .setOp(op)
                                              .addExpr(expr))
                            .build();
  }

  /**
   * The arithmetic ops below are meant to be paired with binary, which supplies the two operands.
   */
  public static MeasureProtocol.Op add () {
    return MeasureProtocol.Op.newBuilder()
                    .setKind(MeasureProtocol.Op.Kind.ADD)
                    .build();
  }

  public static MeasureProtocol.Op subtract () {
    return MeasureProtocol.Op.newBuilder()
                    .setKind(MeasureProtocol.Op.Kind.SUBTRACT)
                    .build();
  }

  public static MeasureProtocol.Op multiply () {
    return MeasureProtocol.Op.newBuilder()
                    .setKind(MeasureProtocol.Op.Kind.MULTIPLY)
                    .build();
  }

  public static MeasureProtocol.Op divide () {
    return MeasureProtocol.Op.newBuilder()
                    .setKind(MeasureProtocol.Op.Kind.DIVIDE)
                    .build();
  }

  /**
   * Operand order is kept: left goes in at index 0 and right at index 1. For example,
   * binary(subtract(), metric("a"), metric("b")) yields the expr list [a, b], which matters for
   * SUBTRACT and DIVIDE.
   */
  public static MeasureProtocol.MeasureExpr binary(MeasureProtocol.Op op,
                                  MeasureProtocol.MeasureExpr left,
                                  MeasureProtocol.MeasureExpr right) {
    assert op != null;
    assert left != null;
    assert right != null;
    return MeasureProtocol.MeasureExpr.newBuilder()
                            .setKind(MeasureProtocol.MeasureExpr.Kind.OP)
                            .setOp(MeasureProtocol.OpExpr.newBuilder()
                                              .setOp(op)
                                              .addExpr(left)
                                              .addExpr(right))
                            .build();
  }

  /**
   * Private overloads, chosen by the parameter's static type, pair each payload with its matching
   * MeasureExpr kind: METRIC here and ATTRIBUTE below.
   */
  private static MeasureProtocol.MeasureExpr measure(MeasureProtocol.MetricExpr expr) {
    assert expr != null;
    return MeasureProtocol.MeasureExpr.newBuilder()
                            .setKind(MeasureProtocol.MeasureExpr.Kind.METRIC)
                            .setMetric(expr)
                            .build();
  }

  private static MeasureProtocol.MeasureExpr measure(MeasureProtocol.AttributeExpr expr) {
    assert expr != null;
    return MeasureProtocol.MeasureExpr.newBuilder()
                            .setKind(MeasureProtocol.MeasureExpr.Kind.ATTRIBUTE)
                            .setAttribute(expr)
                            .build();
  }

  /**
   * Groupings are copied in varargs order. Calling with no groupings yields an AggExpr whose
   * grouping list is empty, not an error.
   */
  public static MeasureProtocol.MeasureExpr aggregation(MeasureProtocol.AggExpr.Method method,
                                       MeasureProtocol.MeasureExpr expr,
                                       MeasureProtocol.AggExpr.Grouping... groupings) {
    assert method != null;
    assert expr != null;
    assert groupings != null;
    return MeasureProtocol.MeasureExpr.newBuilder()
                            .setKind(MeasureProtocol.MeasureExpr.Kind.AGGREGATION)
                            .setAggregation(MeasureProtocol.AggExpr.newBuilder()
                                                       .setMethod(method)
                                                       .setExpr(expr)
                                                       .addAllGrouping(Arrays.asList(groupings)))
                            .build();
  }

  /**
   * Differs from orDice only in setting isDisjunction to false. The dicer expressions keep their
   * argument order, and an empty dicer list is accepted.
   */
  public static MeasureProtocol.MeasureExpr dice(MeasureProtocol.MeasureExpr expr, MeasureProtocol.MeasureExpr... exprs) {
    assert expr != null;
    assert exprs != null;
    return MeasureProtocol.MeasureExpr.newBuilder()
                            .setKind(MeasureProtocol.MeasureExpr.Kind.DICE)
                            .setDice(MeasureProtocol.DiceExpr.newBuilder()
                                                 .setExpr(expr)
                                                 .setIsDisjunction(false)
                                                 .addAllDicer(Arrays.asList(exprs)))
                            .build();
  }

  /**
   * Same structure as dice but with isDisjunction set to true.
   */
  public static MeasureProtocol.MeasureExpr orDice(MeasureProtocol.MeasureExpr expr, MeasureProtocol.MeasureExpr... exprs) {
    assert expr != null;
    assert exprs != null;
    return MeasureProtocol.MeasureExpr.newBuilder()
                            .setKind(MeasureProtocol.MeasureExpr.Kind.DICE)
                            .setDice(MeasureProtocol.DiceExpr.newBuilder()
                                                 .setExpr(expr)
                                                 .setIsDisjunction(true)
                                                 .addAllDicer(Arrays.asList(exprs)))
                            .build();
  }

  /**
   * Comparisons are copied in argument order with isDisjunction false. orFilter below differs only
   * in that flag.
   */
  public static MeasureProtocol.MeasureExpr filter(MeasureProtocol.MeasureExpr expr, MeasureProtocol.Comparison... comparisons) {
    assert expr != null;
    assert comparisons != null;
    return MeasureProtocol.MeasureExpr.newBuilder()
                            .setKind(MeasureProtocol.MeasureExpr.Kind.FILTER)
                            .setFilter(MeasureProtocol.FilterExpr.newBuilder()
                                                   .setExpr(expr)
                                                   .setIsDisjunction(false)
                                                   .addAllComparison(Arrays.asList(comparisons)))
                            .build();

  }

  public static MeasureProtocol.MeasureExpr orFilter(MeasureProtocol.MeasureExpr expr, MeasureProtocol.Comparison... comparisons) {
    assert expr != null;
    assert comparisons != null;
    return MeasureProtocol.MeasureExpr.newBuilder()
                            .setKind(MeasureProtocol.MeasureExpr.Kind.FILTER)
                            .setFilter(MeasureProtocol.FilterExpr.newBuilder()
                                                   .setExpr(expr)
                                                   .setIsDisjunction(true)
                                                   .addAllComparison(Arrays.asList(comparisons)))
                            .build();

  }

  /**
   * Builds a COMPOSITE of kind UNION over the given expressions in order. A call with no arguments
   * gives a composite with an empty expr list.
   */
  public static MeasureProtocol.MeasureExpr or(MeasureProtocol.MeasureExpr... exprs) {
    assert exprs != null;
    return MeasureProtocol.MeasureExpr.newBuilder()
                            .setKind(MeasureProtocol.MeasureExpr.Kind.COMPOSITE)
                            .setComposite(MeasureProtocol.CompositeExpr.newBuilder()
                                                       .setKind(MeasureProtocol.CompositeExpr.Kind.UNION)
                                                       .addAllExpr(Arrays.asList(exprs)))
                            .build();
  }

  /**
   * Same structure as or, but with kind INTERSECTION.
   */
  public static MeasureProtocol.MeasureExpr and(MeasureProtocol.MeasureExpr... exprs) {
    assert exprs != null;
    return MeasureProtocol.MeasureExpr.newBuilder()
                            .setKind(MeasureProtocol.MeasureExpr.Kind.COMPOSITE)
                            .setComposite(MeasureProtocol.CompositeExpr.newBuilder()
                                                       .setKind(MeasureProtocol.CompositeExpr.Kind.INTERSECTION)
                                                       .addAllExpr(Arrays.asList(exprs)))
                            .build();
  }

  /**
   * Wraps one expression in a DropExpr; nothing else is set.
   */
  public static MeasureProtocol.MeasureExpr drop(MeasureProtocol.MeasureExpr expr) {
    assert expr != null;
    return MeasureProtocol.MeasureExpr.newBuilder()
                            .setKind(MeasureProtocol.MeasureExpr.Kind.DROP)
                            .setDrop(MeasureProtocol.DropExpr.newBuilder()
                                                 .setExpr(expr))
                            .build();
  }

  /**
   * Grouping of kind ALL names only a dimension; level and multiDimMap stay unset.
   */
  public static MeasureProtocol.AggExpr.Grouping all(String dimension) {
    assert dimension!= null;
    assert dimension.length() > 0;
    return MeasureProtocol.AggExpr.Grouping.newBuilder()
                             .setKind(MeasureProtocol.AggExpr.Grouping.Kind.ALL)
                             .setDimension(dimension)
                             .build();
  }

  /**
   * Grouping of kind MAP needs both the dimension and the level name.
   */
  public static MeasureProtocol.AggExpr.Grouping map(String dimension, String level) {
    assert dimension!= null;
    assert dimension.length() > 0;
    assert level != null;
    assert level.length() > 0;
    return MeasureProtocol.AggExpr.Grouping.newBuilder()
                             .setKind(MeasureProtocol.AggExpr.Grouping.Kind.MAP)
                             .setDimension(dimension)
                             .setLevel(level)
                             .build();
  }

  /**
   * Kind SLIDE is paired here with the multiDimMap name; no dimension or level is set.
   */
  public static MeasureProtocol.AggExpr.Grouping multiDimMap(String mapName) {
    assert mapName != null;
    assert mapName.length() > 0;
    return MeasureProtocol.AggExpr.Grouping.newBuilder()
                             .setKind(MeasureProtocol.AggExpr.Grouping.Kind.SLIDE)
                             .setMultiDimMap(mapName)
                             .build();
  }

  /**
   * Returns the very array that Java built for the varargs, not a copy, so an array can be built
   * inline and passed to aggregation's varargs parameter.
   */
  public static MeasureProtocol.AggExpr.Grouping[] grouping(MeasureProtocol.AggExpr.Grouping... groupings) {
    assert groupings != null;
    return groupings;
  }

  /**
   * Primitive.valueOf is the Java enum lookup: it needs the exact, case-sensitive constant name
   * and throws IllegalArgumentException for any other string, whether or not assertions are on.
   */
  public static MeasureProtocol.AggExpr.Method method(String primitive) {
    assert primitive != null;
    assert primitive.length() > 0;
    return MeasureProtocol.AggExpr.Method.newBuilder()
                            .setPrimitive(MeasureProtocol.AggExpr.Method.Primitive.valueOf(primitive))
                            .build();
  }

  /**
   * This static equals(LiteralExpr) has a different parameter type from Object.equals(Object), so
   * it overloads rather than overrides it. The literal is wrapped as a LITERAL MeasureExpr, the
   * same shape valueExpr builds.
   */
  public static MeasureProtocol.Comparison equals(MeasureProtocol.LiteralExpr expr) {
    assert expr != null;
    return MeasureProtocol.Comparison.newBuilder()
                           .setOp(MeasureProtocol.Comparison.Kind.EQUALS)
                           .setExpr(MeasureProtocol.MeasureExpr.newBuilder()
                                               .setKind(MeasureProtocol.MeasureExpr.Kind.LITERAL)
                                               .setLiteral(expr))
                           .build();
  }

  /**
   * Alias that delegates to equals, for callers who prefer a name that reads as a comparison.
   */
  public static MeasureProtocol.Comparison isEqualTo(MeasureProtocol.LiteralExpr expr) {
    return equals(expr);
  }

  /**
   * Each comparison factory from here to greaterOrEquals has the same shape and differs only in
   * the Comparison.Kind it sets.
   */
  public static MeasureProtocol.Comparison notEquals(MeasureProtocol.LiteralExpr expr) {
    assert expr != null;
    return MeasureProtocol.Comparison.newBuilder()
                           .setOp(MeasureProtocol.Comparison.Kind.NOT_EQUALS)
                           .setExpr(MeasureProtocol.MeasureExpr.newBuilder()
                                               .setKind(MeasureProtocol.MeasureExpr.Kind.LITERAL)
                                               .setLiteral(expr))
                           .build();
  }

  public static MeasureProtocol.Comparison lessThan(MeasureProtocol.LiteralExpr expr) {
    assert expr != null;
    return MeasureProtocol.Comparison.newBuilder()
                           .setOp(MeasureProtocol.Comparison.Kind.LESS_THAN)
                           .setExpr(MeasureProtocol.MeasureExpr.newBuilder()
                                               .setKind(MeasureProtocol.MeasureExpr.Kind.LITERAL)
                                               .setLiteral(expr))
                           .build();
  }

  public static MeasureProtocol.Comparison lessOrEquals(MeasureProtocol.LiteralExpr expr) {
    assert expr != null;
    return MeasureProtocol.Comparison.newBuilder()
                           .setOp(MeasureProtocol.Comparison.Kind.LESS_OR_EQUALS)
                           .setExpr(MeasureProtocol.MeasureExpr.newBuilder()
                                               .setKind(MeasureProtocol.MeasureExpr.Kind.LITERAL)
                                               .setLiteral(expr))
                           .build();
  }

  public static MeasureProtocol.Comparison greaterThan(MeasureProtocol.LiteralExpr expr) {
    assert expr != null;
    return MeasureProtocol.Comparison.newBuilder()
                           .setOp(MeasureProtocol.Comparison.Kind.GREATER_THAN)
                           .setExpr(MeasureProtocol.MeasureExpr.newBuilder()
                                               .setKind(MeasureProtocol.MeasureExpr.Kind.LITERAL)
                                               .setLiteral(expr))
                           .build();
  }

  public static MeasureProtocol.Comparison greaterOrEquals(MeasureProtocol.LiteralExpr expr) {
    assert expr != null;
    return MeasureProtocol.Comparison.newBuilder()
                           .setOp(MeasureProtocol.Comparison.Kind.GREATER_OR_EQUALS)
                           .setExpr(MeasureProtocol.MeasureExpr.newBuilder()
                                               .setKind(MeasureProtocol.MeasureExpr.Kind.LITERAL)
                                               .setLiteral(expr))
                           .build();
  }

  /**
   * The value is turned into a scalar by CubiQLUtil.stringScalar and then wrapped as a LiteralExpr
   * by buildScalarLiteralExpr; the other literal factories follow the same two steps with their
   * own scalar helper.
   */
  public static MeasureProtocol.LiteralExpr string(String value) {
    assert value!= null;
    return CubiQLUtil.buildScalarLiteralExpr(CubiQLUtil.stringScalar(value));
  }

  /**
   * The value overloads are chosen at compile time by static type. value(5) and value('c') go to
   * integer because char widens to int, while value(5.0), value(5f) and value(5L) go to floatValue
   * because float and long widen to double but long does not narrow to int.
   */
  public static MeasureProtocol.LiteralExpr value(String value) {
    assert value!= null;
    return string(value);
  }

  /**
   * The int is passed through as is; no range check is needed because the parameter type already
   * limits it.
   */
  public static MeasureProtocol.LiteralExpr integer(int value) {
    return CubiQLUtil.buildScalarLiteralExpr(CubiQLUtil.intScalar(value));
  }

  public static MeasureProtocol.LiteralExpr value(int value) {
    return integer(value);
  }

  public static MeasureProtocol.LiteralExpr floatValue(double value) {
    return CubiQLUtil.buildScalarLiteralExpr(CubiQLUtil.floatScalar(value));
  }

  public static MeasureProtocol.LiteralExpr value(double value) {
    return floatValue(value);
  }

  /**
   * The decimal is sent as BigDecimal.toString(), which can use exponent notation. For example,
   * new BigDecimal("1000") gives "1000", but new BigDecimal("1E+3") gives "1E+3".
   */
  public static MeasureProtocol.LiteralExpr decimal(BigDecimal decimal) {
    assert decimal != null;
    return CubiQLUtil.buildScalarLiteralExpr(CubiQLUtil.decimalScalar(decimal.toString()));
  }

  /**
   * Wraps the boolean scalar the same way the other literal factories wrap theirs.
   */
  public static MeasureProtocol.LiteralExpr bool(boolean value) {
    return CubiQLUtil.buildScalarLiteralExpr(CubiQLUtil.booleanScalar(value));
  }

  public static MeasureProtocol.LiteralExpr value(BigDecimal decimal) {
    assert decimal != null;
    return decimal(decimal);
  }

  public static MeasureProtocol.LiteralExpr value(boolean value) {
    return bool(value);
  }

  /**
   * Three-part level with dimension, hierarchy and level all set; the attribute builder creates
   * the same shape inline.
   */
  public static MeasureProtocol.QualifiedLevel qualifiedLevel(String dimension,
                                       String hierarchy,
                                       String level) {
    assert dimension != null;
    assert dimension.length() > 0;
    assert hierarchy != null;
    assert hierarchy.length() > 0;
    assert level != null;
    assert level.length() > 0;
    return MeasureProtocol.QualifiedLevel.newBuilder()
                            .setDimension(dimension)
                            .setHierarchy(hierarchy)
                            .setLevel(level)
                            .build();
  }

  /**
   * Leaves hierarchy unset, so it reads back as the protobuf default for that field.
   */
  public static MeasureProtocol.QualifiedLevel qualifiedLevel(String dimension, String level) {
    assert dimension != null;
    assert dimension.length() > 0;
    assert level != null;
    assert level.length() > 0;
    return MeasureProtocol.QualifiedLevel.newBuilder()
                            .setDimension(dimension)
                            .setLevel(level)
                            .build();
  }

  /**
   * Levels are appended in argument order, one add per element. An empty call yields an
   * Intersection with no qualified levels, which widen accepts.
   */
  public static MeasureProtocol.Intersection intersection (MeasureProtocol.QualifiedLevel... levels) {
    assert levels != null;
    MeasureProtocol.Intersection.Builder builder = MeasureProtocol.Intersection.newBuilder();
    for(MeasureProtocol.QualifiedLevel level : levels) {
      builder.addQualifiedLevel(level);
    }
    return builder.build();
  }
}
