/*
 * Starts one JUnit test class in a separate JVM through the launcher that WelvoNia selected. It
 * can pass that JVM the port of a loopback server socket to connect back to as a diagnostic
 * channel. It can also echo the VM's stdout and stderr into the log. Callers call resetWatchdog as
 * the test advances, which also drives the grader progress bar when expected resets are given.
 * They then call endTest and cleanUp. cleanUp waits for the VM to exit and, in debug mode, zips
 * and removes the logs directory.
 */
package welvonia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Manages a virtual machine running some JUnit test suite.
 *
 * Errors in set-up result in a FatalAssessException, which
 * aborts the assessment.
 * <ul>
 *
 *<li> The VM's stdout and stderr may optionally be echoed to the log.
 *
 *<li> An optional diagnostic channel is a local socket whose port is
 * passed to the VM as its first command line argument.
 * </ul>
 */
public class TestVM {
  
  private Process testVM ;
  /**
   * Stays null when no channel was requested or the test VM never connected.
   */
  private Socket diag ;
  private String description ;
  private boolean aborted ;
  private WelvoNia ca ;
  private Launcher launcher ;
  
  public static final String fileSep = System.getProperty("file.separator") ;
  public static final String pathSep = System.getProperty("path.separator") ;
  
  /** How many tests have been run */
  public static int testCount ;
  /** The class path of this assessment enviroment. Draw JUnit classes
   * from here too! */
  public static final String TEST_JAR = WelvoNia.getMyPath() ;
  /**
   * JUnit is taken from this assessment's own JAR, which launchers append to the test classpath.
   */
  public static final String JUNIT_PATH = TestVM.TEST_JAR ;
  
  /**
   * Same file name that WelvoNia writes and that both launchers pass to the JVM.
   */
  public static final String securityPolicy = "studentpolicy" ;
  
  /** Number of watchdog resets expected; progress is shown if positive.
   */
  
  private int maxProgress ;
  
  /**
   * Number of resetWatchdog calls so far, used as the numerator for the progress percentage.
   */
  private int progress ;
  
  /**
   * Echos VM stderr to log.
   */
  public void errStreamEcho() {
    (new InputStreamEchoer(testVM.getErrorStream(), description + " err", ca.log)).start() ;
  }
  
  /**
   * Echos VM stdout to log.
   */
  public void outStreamEcho() {
    (new InputStreamEchoer(testVM.getInputStream(), description + " out", ca.log)).start() ;
  }
  
  public boolean getAborted() { return(aborted) ; }
  
  public Socket getDiagChannel() { return(diag) ; }
  
  public Process getProcess() { return(testVM) ; }
  
  /**
   * No extra arguments.
   */
  public TestVM(
                WelvoNia ca, // Contains the log.
                String desc, // Simple description eg `Thread 1' for this VM.
                String testClassName, // Eg tests.A that must be on class path.
                String classPath, // Classes the test suite requires. Set this
                // carefully! Don't have to contain JUNit.
                boolean debugOut, // Echo this VM's stdout to log.
                boolean debugError, // Echo this VM's stderr to log.
                boolean diagChannel, // Set up diagnostic return channel
                long timeout // Time after which test-VM should be destroyed.
                ) { this(ca, desc, testClassName, classPath, debugOut, debugError, diagChannel, timeout, new String[] { }) ; }
  
  /**
   * Passes expectedResets 0, so no progress bar is shown, and debug false.
   */
  public TestVM(
                WelvoNia ca, // Contains the log.
                String desc, // Simple description eg `Thread 1' for this VM.
                String testClassName, // Eg tests.A that must be on class path.
                String classPath, // Classes the test suite requires. Set this
                // carefully! Don't have to contain JUNit.
                boolean debugOut, // Echo this VM's stdout to log.
                boolean debugError, // Echo this VM's stderr to log.
                boolean diagChannel, // Set up diagnostic return channel
                long timeout, // Time after which test-VM should be destroyed.
                String[] args // Command line arguments for the test VM. The diag
                // socket port number is prepended if diagChannel == true
                ) { this(ca, desc, testClassName, classPath, debugOut, debugError, diagChannel,
                        timeout, args, 0, false) ; }
  
  /** Debug == the logs directory is preserved in ZIP form on clean-up.
   * Debug is false by default. */
  boolean debug = false ;
  
  /**
   * Sets up VM.
   * @param ca Must contain log
   * @param desc Description of VM
   * @param testClassName Class name of JUnit test suite
   * @param classPath Classpath for test suite
   * @param debugOut Print any output from VM as it comes in
   * @param debugError Print any error output from VM as it comes in
   * @param diagChannel Use a separate "diagnostic channel" to transmit information
   * @param timeout Timeout in millis. <code>resetWatchdog</code> may extend timeout
   * for time-trusting tests.
   * @param args Any arguments you want to set as
   * command line arguments
   * @param expectedResets Show progress. Counts times <code>resetWatchdog</code> is called. Should equal number of times
   * test harness is to yield to test ready to execute.
   */
  
  public TestVM(
                WelvoNia ca, // Contains the log.
                String desc, // Simple description eg `Thread 1' for this VM.
                String testClassName, // Eg tests.A that must be on class path.
                String classPath, // Classes the test suite requires. Set this
                // carefully! Don't have to contain JUNit.
                boolean debugOut, // Echo this VM's stdout to log.
                boolean debugError, // Echo this VM's stderr to log.
                boolean diagChannel, // Set up diagnostic return channel
                long timeout, // Time after which test-VM should be destroyed.
                String[] args, // Command line arguments for the test VM. The diag
                // socket port number is prepended if diagChannel == true
                int expectedResets,
                boolean debug 
                ) {
    
    this.debug = debug ;
    
    // The policy allows student code to read and write only under logs/, so the directory must
    // exist. mkdir does nothing if it is already there.
    new File("logs").mkdir() ;
    
    // Static, so it counts every VM started in this JVM.
    testCount++ ;
    
    description = desc ;
    
    /* The server socket for the diagnostic channel */
    ServerSocket ss = null ;
    
    // Set up number of resets expected for a run.
    
    this.ca = ca ;
    this.maxProgress = expectedResets ;
    
    // Set up a socket to contact the test VM.
    
    if (diagChannel) {
      try {
        // Port 0 picks a free port. The socket is bound to loopback only, which matches the
        // student SocketPermission.
        ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")) ;
        // Limits how long accept will wait for the test VM to connect.
        ss.setSoTimeout(60 * 1000) ;
      }
      catch (Exception e) { throw new FatalAssessException(ca, "Diag channel socket fail.", e) ; }
    }
    
    // Set up test VM's command line argument.
    // Then run that VM.
    
    try {
      
      // Put the diagnostic port # as command line argument if there is to
      // be a diagnostic channel.
      // Also need to shift right all the args supplied to this test VM.
      
      if (diagChannel) {
        String[] newargs = new String[args.length + 1] ;
        for (int i = 0 ; i < args.length ; i++) {
          newargs[i + 1] = args[i] ;
        }
        // The port goes first and the caller's arguments shift right. For example, port 5123 with
        // {"a","b"} gives {"5123","a","b"}.
        newargs[0] = ss.getLocalPort() + "" ;
        args = newargs ;
      }
      // The timeout is passed to the launcher, which enforces it.
      launcher = ca.launcherFactory.getLauncher(timeout, classPath, testClassName, args) ;
      testVM = launcher.start() ;
    }
    catch (IOException ie) { throw new FatalAssessException(ca, "Could not start test VM.", ie) ; }
    
    // Echoing starts only after the process exists, because its streams are needed.
    if (debugOut) {
      outStreamEcho() ;
    }
    
    if (debugError) {
      errStreamEcho() ;
    }
    
    if (diagChannel) {
      // Timeout provided on server (open) side.
      try {
        // Blocks until the test VM connects or 60 seconds pass. A failure is only logged, and diag
        // stays null.
        diag = ss.accept() ;
      }
      catch (Exception e) {
        ca.log.output("SYSTEM", "Failed to contact test VM: " + e) ;
      }
    }
    
    // ss may be null when there is no diagnostic channel.
    try { ss.close() ; } catch (Exception e) { }
    
    // Start the progress indicator
    if (maxProgress > 0) {
      ca.startProgressIndicator() ;
    }
    
  }
  
  /**
 * Reset the watchdog and advance the progress indicator.
 */
  
  public void resetWatchdog() {
    // The launcher's reset works only after start, which the constructor has already called.
    launcher.resetWatchdog() ;
    progress++ ;
    if (maxProgress > 0) {
      // A long multiplication keeps the product from overflowing. For example, 3 resets out of 8
      // expected gives 300/8 = 37 percent.
      ca.indicateProgress((int) (progress * 100L / maxProgress)) ;
    }
  }
  
  /** Ends the progress indicator. */
  
  public void endTest() { if (maxProgress > 0) { ca.endProgressIndicator() ; } }
  
/**
   Waits for the VM to end.
*/
  
  public void cleanUp() {
    // Blocks until the VM exits. An interrupt is ignored and the method goes on.
    try { testVM.waitFor() ; } catch (InterruptedException ie) { }
    
    // In debug mode, move the contents of the logs directory into a ZIP file.
    if (debug) {
      try {
        System.err.println("Compressing log data.") ;
        // For example, description "Thread 1" produces the file "logThread 1.dmp".
        File zip = new File("log" + description + ".dmp") ;
        File dir = new File("logs") ;
        File[] files = dir.listFiles() ;
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip)) ;
        for (File f : files) {
          FileInputStream fis = new FileInputStream(f) ;
          ZipEntry ze = new ZipEntry(f.getName()) ;
          byte[] readBuffer = new byte[1024] ;
          zos.putNextEntry(ze) ;
          int bytesRead ;
          while ((bytesRead = fis.read(readBuffer)) != -1) {
            zos.write(readBuffer, 0, bytesRead) ;
          }
          fis.close() ;
          // Each file is deleted after it is copied, so the logs directory is empty by the time
          // dir.delete runs.
          f.delete() ;
        }
        zos.close() ;
        dir.delete() ;
      } catch (IOException ioe) {
        System.err.println("Failing to create log ZIP:" + ioe) ;
      }
    }
  }
  
}
