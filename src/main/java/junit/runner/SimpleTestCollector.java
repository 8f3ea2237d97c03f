package junit.runner;

/**
 * A test collection class that collects testcases via the class path.
 * A class is recognized as a testcase if it is a top-level class file
 * whose name contains "Test" after its first character.
 */
public class SimpleTestCollector extends ClassPathTestCollector {
    
    protected boolean isTestClass(String classFileName) {
        if(classFileName.endsWith(".class")
           && classFileName.indexOf('$')<0
           && classFileName.indexOf("Test")>0)
        return true;
    	return false;
    }
}
