/*
 * Builds a fresh scratch directory for each case with a Counter submission and a JUnit suite
 * compiled into passive-run, then runs the packaged welvonia.jar with hw1, hw2 or hw3 and checks
 * its exit status, summary.txt and output.txt. A step of 1 makes a correct counter, so two threads
 * of 500 increments reach 1000; a step of 2 makes a faulty one that reaches 2000. Further cases
 * run a suite whose runner gets no arguments, and check the usage message for a missing or unknown
 * argument.
 */
import java.io.File;

import junit.framework.TestCase;
import welvonia.Run;

/**
 * The main command as a user runs it: java -jar welvonia.jar hw1|hw2|hw3.
 */
public class WelvoNiaTest extends TestCase {

  /** A submission; a faulty one adds twice. */
  static String counter(String step) {
    // The step is spliced in as source text, so "2" makes inc add 2 and the total 2000 instead of
    // 1000.
    return("public class Counter {\n"
           + "  private int count;\n"
           + "  public synchronized void inc() { count += " + step + "; }\n"
           + "  public synchronized int get() { return count; }\n"
           + "}\n") ;
  }

  /** Homework N's suite, as the course staff write it. */
  static String suite(String name) {
    // The suite builds its ConcTestRunner from main's arguments and starts it on its own class;
    // the test resets the runner's watchdog after both joins and before its assertion.
    return("import junit.framework.TestCase;\n"
           + "import welvonia.testee.ConcTestRunner;\n"
           + "public class " + name + " extends TestCase {\n"
           + "  static ConcTestRunner runner;\n"
           + "  public static void main(String[] args) {\n"
           + "    runner = new ConcTestRunner(args);\n"
           + "    runner.start(" + name + ".class);\n"
           + "  }\n"
           + "  public void testTwoThreads() throws Exception {\n"
           + "    final Counter c = new Counter();\n"
           + "    Thread[] ts = new Thread[2];\n"
           + "    for (int i = 0; i < 2; i++) {\n"
           + "      ts[i] = new Thread(new Runnable() {\n"
           + "        public void run() { for (int j = 0; j < 500; j++) c.inc(); } });\n"
           + "      ts[i].start();\n"
           + "    }\n"
           + "    for (int i = 0; i < 2; i++) ts[i].join();\n"
           + "    runner.resetWatchdog();\n"
           + "    assertEquals(\"count after two threads\", 1000, c.get());\n"
           + "  }\n"
           + "}\n") ;
  }

  /**
   * The directory is named after homework and step, for example "hw1-2", so every call starts from
   * a new empty directory.
   */
  Run assess(String hw, String step) throws Exception {
    Run r = new Run(hw + "-" + step) ;
    // The digits after "hw" give the suite's name: "hw2".substring(2) is "2", which gives
    // "HW2Test".
    String name = "HW" + hw.substring(2) + "Test" ;
    r.write("Counter.java", counter(step)) ;
    r.compile(".", "Counter.java") ;
    r.write("suite/" + name + ".java", suite(name)) ;
    // Counter must be compiled first: compile puts the scratch directory on the class path, which
    // is how the suite in passive-run finds Counter.
    r.compile("passive-run", "suite/" + name + ".java") ;
    return(r.java("-jar", Run.jar("welvonia.jar"), hw)) ;
  }

  public void testAssessesEachHomework() throws Exception {
    String[] hws = { "hw1", "hw2", "hw3" } ;
    for (String hw : hws) {
      String name = "HW" + hw.substring(2) + "Test" ;
      Run r = assess(hw, "1") ;
      // The jar's output is the failure message, so a failing run shows what the jar printed.
      assertEquals(r.output, 0, r.status) ;
      assertEquals("- " + name + " passed.\n", r.read("summary.txt")) ;
      String log = r.read("output.txt") ;
      assertTrue(log, log.contains("testTwoThreads(" + name + ") starting.")) ;
      assertTrue(log, log.contains("testTwoThreads(" + name + ") complete.")) ;
      
      r = assess(hw, "2") ;
      // A failing suite still exits with status 0; the failure shows only in summary.txt.
      assertEquals(r.output, 0, r.status) ;
      String grade = r.read("summary.txt") ;
      assertTrue(grade, grade.startsWith("- " + name + " failed:\n")) ;
      // The text follows JUnit's assertEquals message, "message expected:<1000> but was:<2000>".
      assertTrue(grade, grade.contains("count after two threads expected:<1000> but was:<2000>")) ;
    }
  }

  /** A suite whose runner has no diagnostic channel reports on its own and exits normally. */
  public void testRunnerWithoutChannel() throws Exception {
    Run r = new Run("no-channel") ;
    r.write("Counter.java", counter("2")) ;
    r.compile(".", "Counter.java") ;
    r.write("suite/HW1Test.java", suite("HW1Test").replace("new ConcTestRunner(args)", "new ConcTestRunner()")) ;
    r.compile("passive-run", "suite/HW1Test.java") ;
    // HW1Test is run directly, not through the jar's dispatcher; the class path holds passive-run
    // for the suite, the directory for Counter, then the jar.
    r.java("-cp", "passive-run" + File.pathSeparator + "." + File.pathSeparator + Run.jar("welvonia.jar"), "HW1Test") ;
    assertEquals(r.output, 0, r.status) ;
    assertTrue(r.output, r.output.contains("count after two threads expected:<1000> but was:<2000>")) ;
    assertTrue(r.output, r.output.contains("TESTVM: Completed test class")) ;
  }

  public void testUsageOnNoOrUnknownArgument() throws Exception {
    Run r = new Run("dispatcher") ;
    // With no argument and with "hw4" alike, status 1 and only the usage line, once trimmed.
    r.java("-jar", Run.jar("welvonia.jar")) ;
    assertEquals(1, r.status) ;
    assertEquals("Argument: hw1, hw2 or hw3", r.output.trim()) ;
    r.java("-jar", Run.jar("welvonia.jar"), "hw4") ;
    assertEquals(1, r.status) ;
    assertEquals("Argument: hw1, hw2 or hw3", r.output.trim()) ;
  }
}
