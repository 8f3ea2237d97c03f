/*
 * Builds launchers that start a test JVM directly, in pure Java. Each launcher adds its own fixed
 * JVM options in front of the caller's arguments and runs the command. When the timeout is
 * positive, it also starts a reaper thread that destroys the process if a full timeout passes with
 * no watchdog reset.
 */
package welvonia;

import java.io.IOException;

/**
   Launcher implemented entirely in Java. A reaper thread destroys
   the process once the timeout passes without a watchdog reset.
*/
public class BasicLauncherFactory implements LauncherFactory {
    
    public Launcher getLauncher(final long timeout, final String classPath,
				final String testClassName, final String[] args) {
	return(new Launcher() {
		
		// Exists only after start has run with a positive timeout.
		private Thread reaper;
		
		public void resetWatchdog() {
		    // Interrupting the sleeping reaper makes it start a new full sleep, so each reset
		    // gives a whole new timeout rather than adding to the time left.
		    if (reaper != null) { reaper.interrupt(); }
		}
		
		public Process start() throws IOException {
		    
		    String[] standardargs = { "java", "-Xmx512M",
					      "-Djava.security.manager", "-Djava.security.policy=" + TestVM.securityPolicy,
					      "-cp", classPath + TestVM.pathSep + TestVM.JUNIT_PATH, testClassName } ;
		    
		    /* Merge args with standardArgs */
		    String[] argstosend = new String[standardargs.length + args.length] ;
		    
		    for (int i = 0 ; i < standardargs.length ; i++) { argstosend[i] = standardargs[i] ; }
		    // Caller arguments follow the test class name, so the test class gets them as its own
		    // command-line arguments.
		    for (int i = 0 ; i < args.length ; i++) { argstosend[i + standardargs.length] = args[i] ; }
		    
		    /* Start the process */
		    final Process process = Runtime.getRuntime().exec(argstosend) ;
		    
		    /* Kill it if timeout is reached */
		    if (timeout > 0) {
			reaper = new Thread() {
				public void run() {
				    boolean reset ;
				    do {
					try {
					    reset = false ;
					    sleep(timeout) ;
					}
					catch (InterruptedException ie) {
					    // An interrupt means the watchdog was reset, so the loop sleeps again.
					    // Only a sleep that completes leaves the loop and kills the process.
					    reset = true ;
					}
				    }
				    while (reset) ;
				    
				    /* Kill the process */
				    try {
					process.destroy() ;
				    }
				    catch (Exception e) { e.printStackTrace() ; }
				}
			    } ;
			reaper.start() ;
		    }
		    
		    return(process) ;
		}
		
	    }) ;
    }
}
