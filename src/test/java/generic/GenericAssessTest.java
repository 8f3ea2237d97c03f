/*
 * Runs generic-test.jar on small programs compiled in scratch directories and checks what it
 * leaves: the instrumented class under passive, summary.txt, output.txt and a zip dump named after
 * the main class. The cases cover the -y option, a jar in a folder whose name has a space, the -t
 * timeout on a program that never ends, and the usage text when no argument is given.
 */
package generic;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import junit.framework.TestCase;
import welvonia.Run;

/**
 * The generic assessor as a user runs it: java -jar generic-test.jar.
 */
public class GenericAssessTest extends TestCase {

	/**
	 * Two threads each call the synchronized inc 1000 times, so a correct run prints count=2000;
	 * done is volatile and set only after both joins.
	 */
	static final String COUNTER =
		"public class Counter {\n"
		+"  int count;\n"
		+"  volatile boolean done;\n"
		+"  synchronized void inc() { count++; }\n"
		+"  public static void main(String[] args) throws Exception {\n"
		+"    final Counter c = new Counter();\n"
		+"    Thread[] ts = new Thread[2];\n"
		+"    for (int i = 0; i < 2; i++) {\n"
		+"      ts[i] = new Thread(new Runnable() {\n"
		+"        public void run() { for (int j = 0; j < 1000; j++) c.inc(); } });\n"
		+"      ts[i].start();\n"
		+"    }\n"
		+"    for (int i = 0; i < 2; i++) ts[i].join();\n"
		+"    c.done = true;\n"
		+"    System.out.println(\"count=\" + c.count + \" done=\" + c.done);\n"
		+"  }\n"
		+"}\n";

	public void testInstrumentsRunsAndTracesAProgram() throws Exception {
		Run r=new Run("generic-counter");
		r.write("Counter.java",COUNTER);
		r.compile(".","Counter.java");
		// As in the usage text, options come before the main class.
		r.java("-jar",Run.jar("generic-test.jar"),"-y","Counter");
		assertEquals(r.output,0,r.status);
		assertTrue(new File(r.dir,"passive/Counter.class").exists());
		assertTrue(new File(r.dir,"summary.txt").exists());
		String log=r.read("output.txt");
		// The log holds a "Counter out/" line, and the program's own output follows ": ".
		assertTrue(log,log.contains("Counter out/"));
		assertTrue(log,log.contains(": count=2000 done=true"));
		ZipFile zip=new ZipFile(new File(r.dir,"logCounter.dmp"));
		assertNotNull(zip.getEntry("strings"));
		assertTrue(zip.size()>2); // the strings and each thread's trace
		zip.close();
	}

	public void testJarInAFolderWithASpace() throws Exception {
		Run r=new Run("generic-space");
		File jar=new File(r.dir,"jar dir/generic-test.jar");
		jar.getParentFile().mkdirs();
		// The jar is copied into a folder named "jar dir" and started from there, here without -y.
		Files.copy(new File(Run.jar("generic-test.jar")).toPath(),jar.toPath());
		r.write("Counter.java",COUNTER);
		r.compile(".","Counter.java");
		r.java("-jar",jar.getPath(),"Counter");
		assertEquals(r.output,0,r.status);
		String log=r.read("output.txt");
		assertTrue(log,log.contains(": count=2000 done=true"));
	}

	public void testTimeoutKillsAHangingProgram() throws Exception {
		Run r=new Run("generic-hang");
		r.write("Hang.java","public class Hang { public static void main(String[] a) throws Exception {\n"
				+"  System.out.println(\"hanging\"); while (true) Thread.sleep(100); } }\n");
		r.compile(".","Hang.java");
		long start=System.currentTimeMillis();
		// "-t 2" is a timeout in seconds; the whole run must end well under 20 seconds and still
		// exit 0.
		r.java("-jar",Run.jar("generic-test.jar"),"-t","2","Hang");
		assertEquals(r.output,0,r.status);
		assertTrue(System.currentTimeMillis()-start<20000);
		String log=r.read("output.txt");
		assertTrue(log,log.contains("Hang out/"));
		// "Done: Hang" is still logged although the program never ended on its own.
		assertTrue(log,log.contains("Done: Hang"));
	}

	public void testNoArgumentsPrintsUsage() throws Exception {
		Run r=new Run("generic-usage");
		r.java("-jar",Run.jar("generic-test.jar"));
		// Unlike welvonia.jar, no argument gives status 0, and no output.txt is written.
		assertEquals(0,r.status);
		assertTrue(r.output,r.output.contains("Invocation: java -jar generic-test.jar [-y] [-t <timeout in seconds>] <main class>"));
		assertFalse(new File(r.dir,"output.txt").exists());
	}
}
