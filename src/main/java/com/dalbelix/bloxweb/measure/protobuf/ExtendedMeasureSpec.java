/*
 * Static helpers that build aggregation and intersection messages for measure expressions. Each
 * named aggregation comes as a pair of methods. The no-argument overload wraps one Primitive value
 * in an AggExpr.Method through primitiveAgg. The other overload passes that method, the expression
 * and the groupings to the inherited aggregation helper. The class holds no state, so the calls
 * can be made in any order.
 */
package com.dalbelix.bloxweb.measure.protobuf;

import com.dalbelix.bloxweb.measure.MeasureProtocol;

/**
 * Extensions to the MeasureSpec class. These extensions provide further functions which allow
 * you to build more complex Measure Expressions.
 */
public abstract class ExtendedMeasureSpec extends MeasureSpec
{

  /**
   * The argument checks are Java asserts, so they run only when assertions are enabled, for
   * example with -ea. Without that, a null goes straight to aggregation. Groupings may be an empty
   * array; only the array itself must be non-null.
   */
  public static MeasureProtocol.MeasureExpr aggregate(MeasureProtocol.AggExpr.Method method, MeasureProtocol.MeasureExpr expr, MeasureProtocol.AggExpr.Grouping... groupings) {
    assert method != null;
    assert expr != null;
    assert groupings != null;
    return aggregation(method, expr, groupings);
  }

  /**
   * Rejects an empty member name: project("") fails the length check when assertions are on. The
   * Grouping itself comes from the inherited all helper.
   */
  public static MeasureProtocol.AggExpr.Grouping project(String member) {
    assert member != null;
    assert member.length() > 0;
    return all(member);
  }

  /**
   * Builds a new Method message that holds only the given primitive. Every no-argument aggregation
   * helper below goes through here, so a new primitive needs a new pair of methods shaped like
   * these.
   */
  public static MeasureProtocol.AggExpr.Method primitiveAgg(MeasureProtocol.AggExpr.Method.Primitive primitive) {
    assert primitive != null;
    return MeasureProtocol.AggExpr.Method.newBuilder().setPrimitive(primitive).build();
  }

  public static MeasureProtocol.AggExpr.Method collect() {
    return primitiveAgg(MeasureProtocol.AggExpr.Method.Primitive.COLLECT);
  }

  /**
   * Both overloads are named collect. With no arguments it returns the bare Method; with an
   * expression it wraps that expression. For example, collect(expr) with no groupings passes an
   * empty groupings array to aggregation.
   */
  public static MeasureProtocol.MeasureExpr collect(MeasureProtocol.MeasureExpr expr, MeasureProtocol.AggExpr.Grouping... groupings) {
    assert expr != null;
    assert groupings != null;
    return aggregation(collect(), expr, groupings);
  }

  public static MeasureProtocol.AggExpr.Method ambiguous() {
    return primitiveAgg(MeasureProtocol.AggExpr.Method.Primitive.AMBIG);
  }

  public static MeasureProtocol.MeasureExpr ambiguous(MeasureProtocol.MeasureExpr expr, MeasureProtocol.AggExpr.Grouping... groupings) {
    assert expr != null;
    assert groupings != null;
    return aggregation(ambiguous(), expr, groupings);
  }

  public static MeasureProtocol.AggExpr.Method total() {
    return primitiveAgg(MeasureProtocol.AggExpr.Method.Primitive.TOTAL);
  }

  public static MeasureProtocol.MeasureExpr total(MeasureProtocol.MeasureExpr expr, MeasureProtocol.AggExpr.Grouping... groupings) {
    assert expr != null;
    assert groupings != null;
    return aggregation(total(), expr, groupings);
  }

  public static MeasureProtocol.AggExpr.Method min() {
    return primitiveAgg(MeasureProtocol.AggExpr.Method.Primitive.MIN);
  }

  public static MeasureProtocol.MeasureExpr min(MeasureProtocol.MeasureExpr expr, MeasureProtocol.AggExpr.Grouping... groupings) {
    assert expr != null;
    assert groupings != null;
    return aggregation(min(), expr, groupings);
  }

  public static MeasureProtocol.AggExpr.Method max() {
    return primitiveAgg(MeasureProtocol.AggExpr.Method.Primitive.MAX);
  }

  public static MeasureProtocol.MeasureExpr max(MeasureProtocol.MeasureExpr expr, MeasureProtocol.AggExpr.Grouping... groupings) {
    assert expr != null;
    assert groupings != null;
    return aggregation(max(), expr, groupings);
  }

  public static MeasureProtocol.AggExpr.Method count() {
    return primitiveAgg(MeasureProtocol.AggExpr.Method.Primitive.COUNT);
  }

  public static MeasureProtocol.MeasureExpr count(MeasureProtocol.MeasureExpr expr, MeasureProtocol.AggExpr.Grouping... groupings) {
    assert expr != null;
    assert groupings != null;
    return aggregation(count(), expr, groupings);
  }

  public static MeasureProtocol.AggExpr.Method mode() {
    return primitiveAgg(MeasureProtocol.AggExpr.Method.Primitive.MODE);
  }

  public static MeasureProtocol.MeasureExpr mode(MeasureProtocol.MeasureExpr expr, MeasureProtocol.AggExpr.Grouping... groupings) {
    assert expr != null;
    assert groupings != null;
    return aggregation(mode(), expr, groupings);
  }

  /**
   * Uses COUNT_DISTINCT, a separate primitive from the COUNT that count() uses.
   */
  public static MeasureProtocol.AggExpr.Method countDistinct() {
    return primitiveAgg(MeasureProtocol.AggExpr.Method.Primitive.COUNT_DISTINCT);
  }

  public static MeasureProtocol.MeasureExpr countDistinct(MeasureProtocol.MeasureExpr expr, MeasureProtocol.AggExpr.Grouping... groupings) {
    assert expr != null;
    assert groupings != null;
    return aggregation(countDistinct(), expr, groupings);
  }

  public static MeasureProtocol.AggExpr.Method average() {
    return primitiveAgg(MeasureProtocol.AggExpr.Method.Primitive.AVERAGE);
  }

  public static MeasureProtocol.MeasureExpr average(MeasureProtocol.MeasureExpr expr, MeasureProtocol.AggExpr.Grouping... groupings) {
    assert expr != null;
    assert groupings != null;
    return aggregation(average(), expr, groupings);
  }

  /**
   * at and atIntersection do the same thing: each passes the levels array unchanged to the
   * inherited intersection helper. Calling either with no levels gives an empty array rather than
   * null, so the assert still holds.
   */
  public static MeasureProtocol.Intersection at(MeasureProtocol.QualifiedLevel... intersection) {
    assert intersection != null;
    return intersection(intersection);
  }

  public static MeasureProtocol.Intersection atIntersection(MeasureProtocol.QualifiedLevel... intersection) {
    assert intersection != null;
    return intersection(intersection);
  }

}
