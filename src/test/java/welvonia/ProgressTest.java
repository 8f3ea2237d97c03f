/*
 * Checks WelvoNia's progress indicator on a captured System.err: percentages become dots, a
 * repeated value is allowed, and a lower one throws IllegalArgumentException.
 */
package welvonia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

public class ProgressTest extends TestCase {
  
  public void testDotsAndNoGoingBack() {
    WelvoNia ca = new WelvoNia("progress-log.txt") ;
    PrintStream err = System.err ;
    ByteArrayOutputStream out = new ByteArrayOutputStream() ;
    // The capturing stream flushes on each write, and the finally block restores the real stderr
    // even when an assertion fails.
    System.setErr(new PrintStream(out, true)) ;
    try {
      ca.startProgressIndicator() ;
      ca.indicateProgress(33) ;
      ca.indicateProgress(50) ;
      ca.indicateProgress(50) ;
      try {
        ca.indicateProgress(40) ;
        fail("Progress went backwards.") ;
      } catch (IllegalArgumentException iae) { }
    } finally { System.setErr(err) ; }
    String[] lines = out.toString().split("\n") ;
    assertEquals(2, lines.length) ;
    // One dot for every two percent, counted by halves: 16 for 33, 9 more for 50.
    assertEquals(".........................", lines[1]) ;
  }
  
}
