/*
 * Checks which file names isTestClass accepts: a top-level compiled class such as HW1Test.class,
 * but not TestCounter.class, an inner class or a source file.
 */
package junit.runner;

import junit.framework.TestCase;

public class SimpleTestCollectorTest extends TestCase {

    public void testRecognisesTopLevelTestClasses() {
        SimpleTestCollector c = new SimpleTestCollector();
        assertTrue(c.isTestClass("HW1Test.class"));
        assertFalse(c.isTestClass("TestCounter.class")); // "Test" must follow the first character
        assertFalse(c.isTestClass("HW1Test$1.class"));
        assertFalse(c.isTestClass("HW1Test.java"));
    }
}
