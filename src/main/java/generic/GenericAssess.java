package generic;

import welvonia.WelvoNia;
import welvonia.GradeWriter;
import welvonia.Instrumentation;
import welvonia.TestVM;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Main class for the generic assess system.
 */

public class GenericAssess extends WelvoNia {

	GradeWriter grade;
	final static String classPath=".";
	final static String passiveClassPath="passive";

	final static public long DEFAULT_TIME=60; /* seconds */

	BufferedReader input;

	/** Set for a homework: the main class is a JUnit 3 suite in passive-run,
	 *  run by ConcTestRunner over the diagnostic channel. */
	boolean suite;

	public GenericAssess() {
		super("output.txt",true);
	}

	public static void main(String args[]) {
		System.err.println("Generic test package v0.21 for Atropos");
		System.err.println("(c) Alex Example 2009-2011");
		System.err.println("\nIncludes code from OpenJDK 1.6.0 Copyright 2005 Sun Microsystems, Inc.");
		System.err.println("Includes GroboUtils (c) GroboUtils Project 2002-2003.");
		System.err.println("  See LICENSE.txt for license of net/sourceforge/groboutils package.");
		System.err.println("Includes BCEL (c) Apache Software Foundation.");
		System.err.println("  See META-INF/LICENSE.txt for license of org/apache package.");
		System.err.println("This program is free software; you can redistribute it and/or modify\n"
				+"it under the terms of the GNU General Public License as published by\n"
				+"the Free Software Foundation; either version 2 of the License, or\n"
				+"(at your option) any later version.\n\n"
				+"This program is distributed in the hope that it will be useful,\n"
				+"but WITHOUT ANY WARRANTY; without even the implied warranty of\n"
				+"MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the\n"
				+"GNU General Public License for more details.\n\n"
				+"You should have received a copy of the GNU General Public License\n"
				+"along with this program; if not, write to the Free Software\n"
				+"Foundation, Inc., 59 Temple Place, Suite 330, Boston, MA  02111-1307  USA\n\n"
				+"This program is a work in progress; there are almost certainly bugs.\n");
		System.err.println("\nInvocation: java -jar generic-test.jar [-y] [-t <timeout in seconds>] <main class>");
		System.err.println("-y     Adds Thread.yield() calls");
		System.err.println("-t <n> Timeout after n seconds (default: "+DEFAULT_TIME+")");
		if(args.length==0) return;

		int offset=0;
		boolean yield=false;
		if(args[0].equals("-y")) {
			yield=true;
			offset++;
		}
		if(args.length-offset==3)
			if(args[offset].equals("-t"))
				(new GenericAssess()).assess(args[offset+2],new Long(args[offset+1]),yield);
			else return;
		else if (args.length-offset==1)
			(new GenericAssess()).assess(args[offset],DEFAULT_TIME,yield);
		else return;
	}
	
	public void assess(String className,long time,boolean yielding) {
		// timeout is in seconds
		try {
			grade=new GradeWriter(new FileWriter("summary.txt"));
		}catch(IOException ie) {
			throw new RuntimeException("Could not open grade output.",ie);
		}
		Set<Instrumentation> ins=new HashSet<Instrumentation>();
		Instrumentation i=new Instrumentation(classPath);
		i.setYielding(yielding);
		ins.add(i);
		instrumentUserCode(classPath,passiveClassPath,ins);
		runTest(className,className,passiveClassPath,time*1000);
		try {
			grade.close();
		}catch(IOException ie) {
			throw new RuntimeException("Could not end grade output.",ie);
		}
		end();
	}

	/**
	 * Assesses a homework: runs its suite testClass from passive-run on the
	 * submission, instrumented with yields into passive.
	 */
	public void assessSuite(String testClass) {
		suite=true;
		assess(testClass,DEFAULT_TIME,true);
	}

	public void runTest(String description,String testClass,String cp,long time) {
		log.output("TASKS","Starting: "+description);
		TestVM p;
		if (grade != null)
			System.err.println("\n" + description);
		p = new TestVM(this,description,testClass,suite ? "passive-run"+TestVM.pathSep+cp : cp,true, // debug client on.
				true, // quit on exception
				suite, // diagnostic channel to a suite's runner
				time,new String[0],0,true);
		try {
			try {
				String result=suite ? readDiag(p,description) : null;
				p.endTest();
				int status=p.getProcess().waitFor();
				log.output("TASKS","Done: "+description);
				p.cleanUp();
				// ConcTestRunner exits 0 once it has run the suite.
				if(suite)
					grade.write(result!=null && status==0 ? result : "- "+description+" did not complete.\n");
			}catch(Exception e) {
				p.endTest(); // interrupt input thread if still waiting for message
				log.output("TASKS","Did not complete: "+description);
				if(grade!=null) grade.write("- "+description+" did not complete.\n");
			}
		}catch(Exception e) {
			throw new RuntimeException("Grading failed.",e);
		}
	}

	/**
	 * Reads the suite's diagnostic channel until it closes, resetting the
	 * watchdog on request. Returns the grade, with the failure traces if the
	 * suite failed, or null if the test VM never connected.
	 */
	String readDiag(TestVM p,String description) throws IOException {
		if(p.getDiagChannel()==null) return null;
		input=new BufferedReader(new InputStreamReader(p.getDiagChannel().getInputStream()));
		String traces=null;
		String line;
		while((line=input.readLine())!=null) {
			if(line.equals("resetWatchdog")) p.resetWatchdog();
			else if(line.equals("Failure")) traces="";
			else if(traces!=null && line.length()>0) traces+=line+"\n";
		}
		input.close();
		if(traces==null) return "- "+description+" passed.\n";
		return "- "+description+" failed:\n"+traces;
	}

}
