/*
 * Compiles a package pkg whose Main uses volatile fields, a synchronized method and a synchronized
 * block in a second thread, then instruments it in two ways. Through the Instrumenter main in the
 * jar, the classes are rewritten in place and run with the jar, and trace files must appear under
 * logs. Through the constructor with debug false, output goes to plain and runs with no jar at
 * all.
 */
package welvonia.instrumenter;

import java.io.File;
import java.util.Collections;

import junit.framework.TestCase;
import welvonia.Instrumentation;
import welvonia.Run;

/**
 * The instrumenter as a user runs it on a package, in place.
 */
public class InstrumenterTest extends TestCase {

	/**
	 * shared is incremented twice, once in the block and once in inc, so the program prints
	 * shared=2 mean=1.0.
	 */
	static final String MAIN = "package pkg;\n"
			+ "public class Main {\n"
			+ "  static volatile int shared;\n"
			+ "  static volatile double mean;\n"
			+ "  static synchronized void inc() { shared++; }\n"
			+ "  public static void main(String[] args) throws Exception {\n"
			+ "    Thread t = new Thread(new Runnable() {\n"
			+ "      public void run() { synchronized (Main.class) { shared++; } inc(); } });\n"
			+ "    t.start(); t.join();\n"
			+ "    mean = shared / 2.0;\n"
			+ "    System.out.println(\"shared=\" + shared + \" mean=\" + mean);\n"
			+ "  }\n"
			+ "}\n";

	public void testInstrumentedProgramWritesTraces() throws Exception {
		Run r = new Run("instrumenter");
		r.write("pkg/Main.java", MAIN);
		r.compile(".", "pkg/Main.java");
		r.java("-cp", Run.jar("welvonia.jar"), "welvonia.instrumenter.Instrumenter", "pkg");
		assertEquals(r.output, 0, r.status);

		// logs is created before the run, since the traced program writes strings and one file per
		// thread there.
		new File(r.dir, "logs").mkdir();
		r.java("-cp", "." + File.pathSeparator + Run.jar("welvonia.jar"), "pkg.Main");
		assertEquals(r.output, 0, r.status);
		assertEquals("shared=2 mean=1.0", r.output.trim());
		assertTrue(new File(r.dir, "logs/strings").length() > 0);
		String[] logs = new File(r.dir, "logs").list();
		int threads = 0;
		for (String log : logs) {
			if (log.startsWith("thread")) threads++;
		}
		// Main and the thread it starts should each leave a file whose name starts with "thread".
		assertTrue(threads >= 2);
	}

	/** Without debug mode the program calls no tracing, so it runs without the jar. */
	public void testNoTracingWithoutDebug() throws Exception {
		Run r = new Run("instrumenter-plain");
		r.write("pkg/Main.java", MAIN);
		r.compile(".", "pkg/Main.java");
		// The third argument, false, turns debug mode off; the instrumented classes go to plain,
		// not back over the sources.
		new Instrumenter(r.dir.getPath(), new File(r.dir, "plain").getPath(), false)
				.instrumentPackages(Collections.singleton(new Instrumentation("pkg")));
		// Only plain is on the class path, so a reference to any class of the jar would make the
		// run fail.
		r.java("-cp", "plain", "pkg.Main");
		assertEquals(r.output, 0, r.status);
		assertEquals("shared=2 mean=1.0", r.output.trim());
	}
}
