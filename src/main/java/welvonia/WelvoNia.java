/*
 * Sets up an assessment run: opens the log, writes the studentpolicy file that the launched test
 * JVMs use, and picks a launcher factory. Later it gives harness tools (class instrumentation) and
 * grader tools (a dot progress bar on stderr). The constructor must finish before any TestVM is
 * built, because TestVM reads the log and launcherFactory fields. The run ends through end or
 * abort, and both of these exit the JVM.
 */
package welvonia;

import welvonia.instrumenter.Instrumenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Set;

/**
 * Assessment utility. Constructor writes the security policy that
 * restricts student code to local socket connections and
 * reading and writing files in the logs directory.
 * 
 */
public class WelvoNia { 
  
  /**
   * Shared with TestVM and InputStreamEchoer, which write VM output here.
   */
  public Log log;

  /**
   * Chosen once by setupLauncher and used by every TestVM to start its process.
   */
  LauncherFactory launcherFactory;

  public static String getMyPath() {
      
      // The URL's path is escaped (a space is %20); the file's path is not.
      try { return(new File(getMyURL().toURI()).getPath()) ; }
      catch (URISyntaxException use) { throw new IllegalStateException(use) ; }
  }
  
  public static URL getMyURL() {
    
     // This is the JAR file, or the classes directory when the code is not run from a JAR.
     return(WelvoNia.class.getProtectionDomain().getCodeSource().getLocation()) ;
  }
  
  /**
     Construct the path of a file with the given name
     in the same directory as this JAR.
  */
  
  public static String getSupplementaryJar(String name) {
      File myFile = new File(getMyPath()) ;
      // Handles both layouts: a JAR resolves to its containing directory, and a classes directory
      // is used as is.
      File parentDir = myFile.isDirectory() ? myFile : myFile.getParentFile() ;
      File supplementary = new File(parentDir, name) ;
      return(supplementary.getPath()) ;
  }
  
  /**
     Unpack a JAR file entry, such as a file, for which we need
     a real file and not a URL.
  */
  
  public void unpackFile(String in, String out) throws IOException {
    // The name is a classpath resource path, for example "/posix/timeout.c" at the root of the
    // JAR.
    InputStream input = getClass().getResourceAsStream(in) ;
    if (input == null) { throw new IOException(in + " not found in JAR.") ; }
    OutputStream output = new FileOutputStream(out) ;
    byte[] buffer = new byte[100] ;
    int length ;
    // Copies 100 bytes at a time until read returns -1 at end of stream. The output file is
    // overwritten.
    while ((length = input.read(buffer)) >= 0) {
      output.write(buffer, 0, length) ;
    }
    input.close() ; output.close() ;
  }

  /**
   * Write security policy that protects against internet connections and I/O on anything other than
   * standard input and output. Also protects against writing files other than to logs directory.
   * @throws IOException
   */
  private void writeSecurityPolicy() throws IOException {
    // Write security policy
    FileWriter policyWriter = new FileWriter(TestVM.securityPolicy) ;
    // The first grant blocks give full permissions to extension libraries and to this assessment
    // code's own location.
    policyWriter.write("grant codeBase \"file:${{java.ext.dirs}}/*\" {\n") ;
    policyWriter.write("permission java.security.AllPermission;\n") ;
    policyWriter.write("};\n") ;
    policyWriter.write("grant codeBase \"" + WelvoNia.getMyURL() + "\" {\n") ;
    policyWriter.write("permission java.security.AllPermission;") ;
    policyWriter.write("};") ;
    // Needed because program that loads tests must load them in (protected)
    // passive-run directory... therefore has to have permissions to read files
    // even though the assessment program doesn't
    policyWriter.write("grant codeBase \"" +
    		new File(System.getProperty("user.dir")).toURI().toURL() + "/passive-run/*\" {\n") ;
    policyWriter.write("permission java.security.AllPermission;") ; 
    policyWriter.write("};") ;
    // A grant with no codeBase applies to all code, including the student classes, and so sets
    // everything the student code may do.
    policyWriter.write("grant {") ;
    policyWriter.write("permission java.lang.RuntimePermission \"shutdownHooks\";\n") ; 
    policyWriter.write("permission java.util.PropertyPermission \"*\", \"read\";") ;
    policyWriter.write("permission java.lang.RuntimePermission \"exitVM\";") ;
    policyWriter.write("permission java.lang.RuntimePermission \"modifyThread\";") ;
    policyWriter.write("permission java.lang.RuntimePermission \"stopThread\";") ;
    policyWriter.write("permission java.lang.RuntimePermission \"modifyThreadGroup\";") ;
    policyWriter.write("permission java.lang.RuntimePermission \"getStackTrace\";") ;
    // The path is relative to the test VM's working directory, which is why TestVM creates a logs
    // directory.
    policyWriter.write("permission java.io.FilePermission \"logs/*\", \"read,write\";") ;
    policyWriter.write("permission java.util.logging.LoggingPermission \"control\";") ;
    // This matches the loopback address that TestVM binds its diagnostic server socket to.
    policyWriter.write("permission java.net.SocketPermission \"127.0.0.1:*\", \"connect,accept\";") ;
    policyWriter.write("};") ;
    policyWriter.close() ;
  }

  /**
   * Construction: Truncate and write to log, write security policy, set up launcher.
   */
  public WelvoNia(String logFile) {
      this(logFile, false) ;
  }
/** Passed to the instrumenter. */
  private boolean debug ;
  
  public WelvoNia(String logFile, boolean debug) {
    this.debug = debug ;
    // The log must exist before the policy is written, because a write failure is reported through
    // it. Opening it truncates any earlier log.
    log = new Log(this, logFile) ;
    try { writeSecurityPolicy() ; }
    catch (IOException ioe) {
      log.output("SYSTEM", "Failed to write security policy to: studentpolicy due to:" + ioe.getMessage()) ;
      System.exit(1) ;
    }
    setupLauncher() ;
  }
  
    /**
     Sets up the launcher.
     This code first just tries to run the DoNothing class
     with the NativeLauncherFactory.  
     If this fails, it unpacks and compiles the native timeout
     program with gcc and uses the native launcher if that
     works, otherwise the basic Java launcher.
    */
  
  private void setupLauncher() {
    try {
	// Probe: runs the DoNothing class through the native launcher. A timeout of 10 ms reaches the
	// native program as 10/1000 = 0.
	Launcher launcher = (new NativeLauncherFactory()).getLauncher(10, ".", "DoNothing", new String[0]) ;
	Process x = launcher.start() ;
	// Exit status 0 means the native program already exists and works. Any other status falls
	// through to compiling it.
	if (x.waitFor() == 0) {
	    log.output("SYSTEM", "Native launcher already compiled.") ;
	    launcherFactory = new NativeLauncherFactory() ;
	    return ;
	}
    }
    catch (IOException ioe) {
	// An IOException here usually means the native program could not be run. Setup then falls
	// through to compiling it.
	log.output("SYSTEM", "Native launcher not set up: " + ioe.getMessage()) ;
    }
    catch (InterruptedException ie) {
	throw new FatalAssessException(this, "Launcher setup interrupted.", ie) ;
    }
    try {
	log.output("SYSTEM", "Setting up native launcher.") ;
	unpackFile("/posix/timeout.c", "timeout.c") ;
      // The output name timeout2 matches the "./timeout2" command that NativeLauncherFactory runs.
      Process process = Runtime.getRuntime().exec(new String[]{"gcc", "-o", "timeout2", "timeout.c"}) ;
      (new InputStreamEchoer(process.getInputStream(), "gcc out:", log)).start() ;
      (new InputStreamEchoer(process.getErrorStream(), "gcc err:", log)).start() ;
      // The echoer threads read gcc's stdout and stderr while waitFor blocks, so gcc does not
      // stall on a full pipe.
      if (process.waitFor() != 0) { 
	  log.output("SYSTEM", "Native launcher compile failed.") ;
	  log.output("SYSTEM", "Using basic Java launcher.") ;
	  launcherFactory = new BasicLauncherFactory() ;
      }
      else {
	  log.output("SYSTEM", "Native launcher OK.") ;
	  launcherFactory = new NativeLauncherFactory() ;
      }
    }
    catch (IOException ioe) {
      log.output("SYSTEM", "Failed to set up native launcher: " + ioe.getMessage()) ;
      // Any I/O failure, for example gcc being absent, falls back to the pure-Java launcher.
      launcherFactory = new BasicLauncherFactory() ;
    }
    catch (InterruptedException ie) {
      throw new FatalAssessException(this, "Launcher setup interrupted.", ie) ;
    }
  }

  /**
   * Abort the program and close the log file.
   */
  public void abort() {
    // The log can still be null here when the Log constructor itself failed before the field was
    // set.
    if (log != null) { log.output("SYSTEM", "Assessment aborted!") ; }
    Thread.dumpStack() ;
    if (log != null) { log.close() ; }
    System.exit(1) ;
  }

/**
   End program. NOTE: Log is always closed here.
*/

  public void end() {
    log.output("SYSTEM", "Assessment ended normally.") ;
    // No more output then close log.
    log.waitFinished() ;
    log.close() ;
    System.exit(0) ;
  }

  // *****************************************************************************
  // Test harness utilities
  // *****************************************************************************

  /**
 * Instrument classes for the user thread.
 *
 * @param classPath either class directory or JAR
 * @param outputDir directory to place the modified classes
 */
  public void instrumentUserCode(String classPath, String outputDir,  Set<Instrumentation> instrumentations) {
    // The debug flag given to the constructor is passed on here.
    Instrumenter i = new Instrumenter(classPath, outputDir, debug) ;
    try {
      i.instrumentPackages(instrumentations) ;
    }
    catch (Exception e) {
      throw new FatalAssessException(this, "Failed to instrument class.", e) ;
    }
  }

  // *****************************************************************************
  // Graders' utilities
  // *****************************************************************************

  /** The last percentage completion reported. May not go backwards
   while the progress indicator is running.
   */
  
  private int progress ;
  
  /**
   * The scale is 51 characters wide, one column per two percent, so a full run of 50 dots lines up
   * under it.
   */
  public void startProgressIndicator() {
    System.err.println("0         20        40        60        80        100") ;
    System.err.flush() ;
    progress = 0 ;
  }
  
  /** Indicate completion as a percentage. Show this graphically,
   * one dot for every two percent.
   */
  public void indicateProgress(int percent) {
    // Progress must never go backwards. Repeating the same value does nothing.
    if (percent < progress) { throw new IllegalArgumentException("Tests may not go backwards.") ; }
    
    if (percent == progress) { return ; }
    
    // Dots are counted by halving each value, so rounding does not build up. For example, going
    // from 33 to 50 gives 25 - 16 = 9 dots.
    int moreDots = (percent / 2) - (progress / 2) ;
    
    for (int i = 0 ; i < moreDots; i++) { System.err.print(".") ; }
    System.err.flush() ;
    progress = percent ;
  }
  
  public void endProgressIndicator() {
    System.err.println("\n") ;
    System.err.flush() ;
  }
  
}
