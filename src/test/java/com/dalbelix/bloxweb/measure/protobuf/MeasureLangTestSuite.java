/*
 * Wraps ExtendedMeasureSpecTest in a suite that MeasureServiceTestSuite runs as one entry.
 */
package com.dalbelix.bloxweb.measure.protobuf;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
    ExtendedMeasureSpecTest.class
})
public class MeasureLangTestSuite {
}
