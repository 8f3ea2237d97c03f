/*
 * Runs a JUnit 3 test class inside the test VM and reports results to an assessment server over a
 * localhost socket. A non-negative port opens the socket and its writer; without one, results go
 * only to standard error. start runs the suite and sends a "Failure" line if any test erred or
 * failed. It then sends each filtered trace, adds a blank line, closes the writer and exits with
 * status 0.
 */
package welvonia.testee;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestFailure;
import junit.framework.TestResult;
import junit.framework.TestSuite;
import junit.runner.BaseTestRunner;
import junit.runner.StandardTestSuiteLoader;
import junit.runner.TestSuiteLoader;

/**
 * A TestRunner for the concurrency assessment system.
 */
public class ConcTestRunner extends BaseTestRunner {

	private Socket diag;
	/**
	 * Stays null when no port was given, which makes every server write a no-op.
	 */
	private Writer w;
	
	public ConcTestRunner(final int port) {
		// A negative port, as passed by the no-argument constructor, skips connecting.
		if(port>=0) try {
			diag=new Socket(InetAddress.getByName("localhost"),port);
			w=new OutputStreamWriter(diag.getOutputStream());
		} catch(Exception e) {
			throw new RuntimeException("Could not contact assess server.",e);
		}
	}
	
	public ConcTestRunner(final String[] args) {
		// The first argument must be the port as a decimal integer, or parseInt throws
		// NumberFormatException.
		this(Integer.parseInt(args[0]));
	}
	
	public ConcTestRunner() {
		this(-1);
	}
	
	/**
	 * Prints the name of the failed test to standard error.
	 */
	private void printDefectHeader(TestFailure booBoo, int count) {
		System.err.println(booBoo.failedTest());
	}
	
	/**
	 * Prints the filtered trace of a failure to standard error.
	 */
	private void printDefectTrace(TestFailure booBoo) {
		System.err.print(getFilteredTrace(booBoo.trace()));
	}

	/**
	 * Prints failures to standard error and sends their traces to the server.
	 */
	private void printDefects(Enumeration booBoos, int count, String type) {
		if (count == 0) return;
		int i = 1;
		for (Enumeration e = booBoos; e.hasMoreElements(); i++) {
			printDefect((TestFailure) e.nextElement(), i);
		}
	}
	
	private void printDefect(TestFailure booBoo, int count) {
		printDefectHeader(booBoo, count);
		// Trace lines reach the server after the "Failure" marker, so the server's reader collects
		// them as the grade's failure details.
		if (w != null) try {
			w.write(getFilteredTrace(booBoo.trace()));
		}catch(IOException ie) {
			throw new RuntimeException("Lost server contact.",ie);
		}
		printDefectTrace(booBoo);
	}
	
	public <T extends TestCase> void start(Class<T> c) {
		TestSuite t=new TestSuite(c);
		TestResult result=new TestResult();
		result.addListener(this);
		System.err.println("TESTVM: Running test class: "+c);
		t.run(result);
		// The marker is sent before any trace because the server appends only lines that follow
		// it.
		if(result.errorCount()>0 || result.failureCount()>0)
			sendDiag("Failure\n");
		printDefects(result.errors(), result.errorCount(), "error");
		printDefects(result.failures(), result.failureCount(), "failure");
		if (w != null) try {
			// Closing the writer ends the server's read loop.
			w.write("\n");
			w.flush();
			w.close();
		}catch(IOException ie) {
			throw new RuntimeException("Lost server contact.",ie);
		}
		System.err.println("TESTVM: Completed test class: "+c);
		// The assessor counts the suite as completed only when the exit status is 0.
		System.exit(0);
	}

	@Override
	public void testEnded(String testName) {
		System.err.println(testName+" complete.");
	}

	@Override
	public void testFailed(int status, Test test, Throwable t) {
		System.err.println(status+" "+test.toString()+t);
		t.printStackTrace();
	}

	@Override
	public void testStarted(String testName) {
		System.err.println(testName+" starting.");
	}

	@Override
	public void runFailed(String message) {
		System.err.println(message);
	}

	@Override
	public TestSuiteLoader getLoader() {
		return new StandardTestSuiteLoader();
	}
	
	/** Transmits a diagnostic message out-of-band to the assessment
	 *  server.
	 */
	public void sendDiag(final String message) {
		// With a security manager installed, callers need the "diag" security permission, or a
		// SecurityException stops the send.
		if (System.getSecurityManager() != null)
			System.getSecurityManager().checkSecurityAccess("diag");
		if (w == null) return;
		try {
			w.write(message);
			w.flush();
		}catch(IOException ie) {
			throw new RuntimeException("Lost server contact.",ie);
		}
	}
	
	/** Resets the timer watchdog.
	 */
	public void resetWatchdog() {
		// The server resets the test VM's watchdog when it reads exactly this line.
		sendDiag("resetWatchdog\n");
	}
}
