/*
 * Gathers the measure test classes into one JUnit suite, including a nested protobuf suite, and
 * lets it run as a plain program through main.
 */
package com.dalbelix.bloxweb.measure;

import com.dalbelix.bloxweb.measure.common.LogicTest;
import com.dalbelix.bloxweb.measure.cubiql.MiscCubiqlTest;
import com.dalbelix.bloxweb.measure.parser.ParserTest;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
		com.dalbelix.bloxweb.measure.protobuf.MeasureLangTestSuite.class,
		ParserTest.class, 
		LogicTest.class, 
		MiscCubiqlTest.class
	     })
public class MeasureServiceTestSuite {

    public static void main(String[] args) {
	JUnitCore runner = new JUnitCore();
	runner.addListener(new TextListener(System.out));
	Result result = runner.run(MeasureServiceTestSuite.class);
	// The exit code reports the outcome to a calling shell or build script: 0 when the run was
	// successful, 1 on any failure or error.
	if(result.wasSuccessful()) {
	    System.exit(0);
	} else {
	    System.exit(1);
	}
    }
}
