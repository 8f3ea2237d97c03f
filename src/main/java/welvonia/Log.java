/*
 * Log file shared by all threads. Each line is tagged with its source and the current time in
 * milliseconds. A writer count lets the ending code wait until every echo thread has finished.
 * After close, the writer is null, so later output is silently dropped instead of failing.
 */
package welvonia;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Synchronized log writer.
 */
public class Log {
  
  private Writer w ;
  
  /**
     Multiple independent writers.
  */
  
  private int writers = 0 ;
  private WelvoNia ca ;
  boolean closed ;
  
  public Log(WelvoNia ca, String name) {
    this.ca = ca ;
    try {
      // Any text already in file destroyed.
      w = new FileWriter(name) ;
    }
    catch (IOException ie) {
      // ca.log is not assigned yet at this point, so abort skips its own logging.
      throw new FatalAssessException(ca, "Could not open log file.", ie) ;
    }
  }
  
  /**
     Mark beginning of writer.
  */
  
  public synchronized void startWriter() { writers++ ; }
  
  /**
     Mark termination of writer.
  */
  
  public synchronized void endWriter() { writers-- ; if (writers == 0) { notify() ; } }
  
  /**
     Wait until there are no writers.
  */
  
  public synchronized void waitFinished() {
    // The count is checked again after each wakeup, and interrupts are ignored.
    while (writers > 0) { try { wait() ; } catch (InterruptedException ie) { } }
  }
  
  public synchronized void output(String source, String text) {
    try {
      // For example, "SYSTEM/<millis>: Native launcher OK.".
      String s = source + "/" + System.currentTimeMillis() + ": " + text + "\n" ;
      if (w != null) { w.write(s) ; }
    } catch (IOException ie) {
      // Log is always closed by this exception.
      throw new FatalAssessException(ca, "Could not write to log file.", ie) ;
    }
  }
  
// Closed only by WelvoNia.end and WelvoNia.abort
  
  public synchronized void close() {
    // The closed flag makes repeated closes, such as from end and then abort, do nothing.
    if (closed) { return ; }
    closed = true ;
    try { w.close() ; w = null ; } catch (IOException ie) { throw new FatalAssessException(ca, "Could not close log file.", ie) ; }
  }
  
  public Writer getWriter() { return(w) ; }
  
}
