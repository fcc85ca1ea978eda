package com.dalbelix.bloxweb.measure.samples;

import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.rules.TestWatchman;
import org.junit.runners.model.FrameworkMethod;

/**
 * Test names in logging statements make the test output a little easier to read.
 *  
 * Provides a rule, modelled on TestName, that also includes the test class
 * and prints the name when each test starts. Usage:
 * 
 * public class YourTest extends NamedTest {
 *    ...
 * }
 * 
 * @see org.junit.rules.TestName
 */
public class NamedTest {
    
    /**
     * Keeps this placeholder until the rule has seen its first test start.
     */
    protected String testName = "uninitialized";
    
    @Rule
    public TestWatchman watcher = new TestWatchman() {
        @Override
        public void starting(FrameworkMethod method) {
            // Checked only when assertions are enabled with -ea.
            assert method != null;
            final Method javaMethod = method.getMethod();
            testName = javaMethod.getDeclaringClass().getSimpleName() + "#" + javaMethod.getName();
            // Uses print rather than println, so the test's own output continues on the same line.
            System.err.print(" Running test " + testName + " ");
        }
    };
}
