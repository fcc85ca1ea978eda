/*
 * Checks that the shorthand forms built through ExtendedMeasureSpec produce the same MeasureExpr
 * trees as the longer MeasureSpec builder calls. Each test builds one expression each way, mostly
 * inside anonymous subclasses whose spec method composes unqualified helpers, and compares the two
 * with assertEquals, so every check depends on MeasureExpr having value equality. The pairs show
 * that total(x, levels...) stands for aggregation(method("TOTAL"), x, grouping(levels...)). This
 * holds whether x is a metric or a diced expression, and whether the total sits inside or outside
 * a dice.
 */
package com.dalbelix.bloxweb.measure.protobuf;

import static com.dalbelix.bloxweb.measure.protobuf.ExtendedMeasureSpec.total;
import static com.dalbelix.bloxweb.measure.protobuf.MeasureSpec.aggregation;
import static com.dalbelix.bloxweb.measure.protobuf.MeasureSpec.all;
import static com.dalbelix.bloxweb.measure.protobuf.MeasureSpec.dice;
import static com.dalbelix.bloxweb.measure.protobuf.MeasureSpec.filter;
import static com.dalbelix.bloxweb.measure.protobuf.MeasureSpec.grouping;
import static com.dalbelix.bloxweb.measure.protobuf.MeasureSpec.isEqualTo;
import static com.dalbelix.bloxweb.measure.protobuf.MeasureSpec.method;
import static com.dalbelix.bloxweb.measure.protobuf.MeasureSpec.metric;
import static com.dalbelix.bloxweb.measure.protobuf.MeasureSpec.value;

import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;

import java.io.IOException;

import junit.framework.Assert;

import org.junit.Test;

public class ExtendedMeasureSpecTest {

    /**
     * Total nested inside a dice: the basic form spells out method "TOTAL" and wraps the level in
     * grouping, while the extended form passes the metric and level straight to total.
     */
    @Test
    public void testExample1() throws IOException {
        Assert.assertEquals("Extended does not match basic.", 
                new MeasureSpec() {
            @Override
            public MeasureExpr spec() {
                // Helpers such as equals, and later lessOrEquals and string, are not statically
                // imported, so they resolve against members the anonymous subclass inherits.
                return dice(
                        aggregation(
                                method("TOTAL"), 
                                metric("pdx:sku:store:day:sales"), 
                                grouping(all("Calendar"))),
                                filter(
                                        metric("pdx:cal:year:id"),
                                        equals(value(2000))));
            }
        }.spec(), new ExtendedMeasureSpec() {
            @Override
            public MeasureExpr spec() {
                return dice(
                        total(
                                metric("pdx:sku:store:day:sales"),
                                all("Calendar")),
                        filter(
                                metric("pdx:cal:year:id"),
                                equals(value(2000))));
            }
        }.spec());
    }

    /**
     * Same pair as testExample1 built without subclasses: the statically imported isEqualTo takes
     * the place of the inherited equals helper, so both expressions can be written directly as the
     * arguments of assertEquals.
     */
    @Test
    public void testExample1WithStaticImports() throws IOException {
        Assert.assertEquals("Extended does not match basic.",
                dice(
                        aggregation(
                                method("TOTAL"),
                                metric("pdx:sku:store:day:sales"),
                                grouping(all("Calendar"))),
                                filter(
                                        metric("pdx:cal:year:id"),
                                        isEqualTo(value(2000)))),
                                        dice(
                                                total(
                                                        metric("pdx:sku:store:day:sales"),
                                                        all("Calendar")),
                                                        filter(
                                                                metric("pdx:cal:year:id"),
                                                                isEqualTo(value(2000)))));
    }

    /**
     * Here the aggregation is outermost and its input is a diced metric with a lessOrEquals filter
     * on value 26, showing that total accepts a whole expression as its first argument.
     */
    @Test
    public void testExample2() throws IOException {
        Assert.assertEquals("Extended does not match basic.", new MeasureSpec() {
            @Override
            public MeasureExpr spec() {
                return aggregation(
                        method("TOTAL"), 
                        dice(
                                metric("pdx:sku:store:week:sales"), 
                                filter(
                                        metric("pdx:cal:weekOfYear:id"), 
                                        lessOrEquals(value(26)))),
                                        grouping(all("Calendar")));
            }
        }.spec(), new ExtendedMeasureSpec() {
            @Override
            public MeasureExpr spec() {
                // Argument order differs from the basic form: there is no method argument, the
                // expression comes first and the grouping levels follow it.
                return total(
                        dice(
                                metric("pdx:sku:store:week:sales"), 
                                filter(
                                        metric("pdx:cal:weekOfYear:id"), 
                                        lessOrEquals(value(26)))),
                                        all("Calendar"));
            }
        }.spec());
    }

    /**
     * The dice here takes a second metric instead of a filter, and the grouping level is a
     * colon-separated name rather than "Calendar".
     */
    @Test
    public void testExample3() {
        Assert.assertEquals(new MeasureSpec() {
            @Override
            public MeasureExpr spec() {
                return aggregation(
                        method("TOTAL"), 
                        dice(
                                metric("pdx:sku:store:week:forecast"), 
                                metric("pdx:sku:store:week:alerted")),
                                grouping(all("pdx:cal:week:month")));
            }
        }.spec(), new ExtendedMeasureSpec() {
            @Override
            public MeasureExpr spec() {
                return total(
                        dice(
                                metric("pdx:sku:store:week:forecast"), 
                                metric("pdx:sku:store:week:alerted")),
                                all("pdx:cal:week:month"));
            }
        }.spec());
    }

    /**
     * Two grouping levels: the basic form nests both all calls inside one grouping, and the filter
     * compares against a string value rather than a number.
     */
    @Test
    public void testExample4() {
        Assert.assertEquals(new MeasureSpec() {
            @Override
            public MeasureExpr spec() {
                return aggregation(
                        method("TOTAL"), 
                        dice(
                                metric("pdx:sku:store:week:forecast"), 
                                filter(
                                        metric("pdx:sku:dc:user"), 
                                        equals(string("SampleUser")))),
                                        grouping(
                                                all("pdx:cal:week:month"),
                                                all("pdx:loc:store:dc")));
            }
        }.spec(), new ExtendedMeasureSpec() {
            @Override
            public MeasureExpr spec() {
                // total takes the levels as trailing arguments, so the two all calls here must map
                // onto the single grouping with both levels in the basic form, in the same order.
                return total(
                        dice(
                                metric("pdx:sku:store:week:forecast"), 
                                filter(
                                        metric("pdx:sku:dc:user"), 
                                        equals(string("SampleUser")))),
                                        all("pdx:cal:week:month"),
                                        all("pdx:loc:store:dc"));
            }
        }.spec());
    }
}
