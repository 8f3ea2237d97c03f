/*
 * Builds launchers that run the test JVM as a child of the compiled native timeout2 program. That
 * program gets the timeout in whole seconds and then the usual JVM command line. Resetting the
 * watchdog writes one '.' to the child's stdin and flushes it. Write errors are ignored, for
 * example after the process has ended.
 */
package welvonia;

import java.io.IOException;
import java.io.OutputStream;

/* 
   A Launcher that runs the test VM under the native timeout2 program.
   Writing to its stdin resets the watchdog.
*/

public class NativeLauncherFactory implements LauncherFactory {
    
    public Launcher getLauncher(final long timeout, final String classPath,
				final String testClassName, final String[] args) {
	return(new Launcher() {
		
		// Set by start; resetWatchdog needs start to have run first.
		private OutputStream stdin ;
		
		public void resetWatchdog() {
		    try {
			stdin.write('.') ;
			stdin.flush() ;
		    }
		    catch (IOException ioe) { }
		}
		
		public Process start() throws IOException {
		    
		    // Integer division truncates the millisecond timeout: 2500 becomes "2", and anything
		    // under 1000 becomes "0".
		    String[] standardargs = { "." + TestVM.fileSep + "timeout2", timeout / 1000 + "", 
					      "java", "-Xmx512M",
					      "-Djava.security.manager", "-Djava.security.policy=" + TestVM.securityPolicy,
					      "-cp", classPath + TestVM.pathSep + TestVM.JUNIT_PATH, testClassName } ;
		    
		    String[] argstosend = new String[standardargs.length + args.length] ;
		    
		    for (int i = 0 ; i < standardargs.length ; i++) { argstosend[i] = standardargs[i] ; }
		    for (int i = 0 ; i < args.length ; i++) { argstosend[i + standardargs.length] = args[i] ; }
		    
		    Process process = Runtime.getRuntime().exec(argstosend) ;
		    // Kept open for the whole run, because each reset writes to it.
		    stdin = process.getOutputStream() ;
		    return(process) ;
		}
		
	    }) ;
	
    }

}
