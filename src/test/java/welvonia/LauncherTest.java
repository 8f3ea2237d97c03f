package welvonia;

import java.io.File;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

/**
 * The watchdog of both launchers: a program that runs past the timeout is
 * killed, and each reset gives it a whole new period.
 */
public class LauncherTest extends TestCase {
  
  /** The program the launchers start: sleeps for the given milliseconds. */
  public static class Sleeper {
    public static void main(String[] args) throws Exception { Thread.sleep(Long.parseLong(args[0])) ; }
  }
  
  static final String CLASSES = Sleeper.class.getProtectionDomain().getCodeSource().getLocation().getPath() ;
  
  void assertWatchdog(LauncherFactory factory) throws Exception {
    long start = System.currentTimeMillis() ;
    Process p = factory.getLauncher(1000, CLASSES, Sleeper.class.getName(), new String[] { "30000" }).start() ;
    assertTrue(p.waitFor() != 0) ;
    assertTrue(System.currentTimeMillis() - start < 10000) ;
    
    Launcher reset = factory.getLauncher(1000, CLASSES, Sleeper.class.getName(), new String[] { "2500" }) ;
    p = reset.start() ;
    while (!p.waitFor(300, TimeUnit.MILLISECONDS)) { reset.resetWatchdog() ; }
    assertEquals(0, p.exitValue()) ;
  }
  
  public void testNativeWatchdog() throws Exception {
    // Writes studentpolicy and compiles timeout2 from the jar's timeout.c in the working directory.
    new File("timeout2").delete() ;
    WelvoNia ca = new WelvoNia("launcher-log.txt") ;
    assertTrue(ca.launcherFactory instanceof NativeLauncherFactory) ;
    assertWatchdog(ca.launcherFactory) ;
  }
  
  public void testBasicWatchdog() throws Exception {
    new WelvoNia("launcher-log.txt") ;
    assertWatchdog(new BasicLauncherFactory()) ;
  }
  
}
