package welvonia.instrumenter;

import java.io.File;

import junit.framework.TestCase;
import welvonia.Run;

/**
 * The instrumenter as a user runs it on a package, in place.
 */
public class InstrumenterTest extends TestCase {

	public void testInstrumentedProgramWritesTraces() throws Exception {
		Run r = new Run("instrumenter");
		r.write("pkg/Main.java", "package pkg;\n"
				+ "public class Main {\n"
				+ "  static volatile int shared;\n"
				+ "  public static void main(String[] args) throws Exception {\n"
				+ "    Thread t = new Thread(new Runnable() {\n"
				+ "      public void run() { synchronized (Main.class) { shared++; } } });\n"
				+ "    t.start(); t.join();\n"
				+ "    System.out.println(\"shared=\" + shared);\n"
				+ "  }\n"
				+ "}\n");
		r.compile(".", "pkg/Main.java");
		r.java("-cp", Run.jar("welvonia.jar"), "welvonia.instrumenter.Instrumenter", "pkg");
		assertEquals(r.output, 0, r.status);

		new File(r.dir, "logs").mkdir();
		r.java("-cp", "." + File.pathSeparator + Run.jar("welvonia.jar"), "pkg.Main");
		assertEquals(r.output, 0, r.status);
		assertEquals("shared=1", r.output.trim());
		assertTrue(new File(r.dir, "logs/strings").length() > 0);
		String[] logs = new File(r.dir, "logs").list();
		int threads = 0;
		for (String log : logs) {
			if (log.startsWith("thread")) threads++;
		}
		assertTrue(threads >= 2);
	}
}
