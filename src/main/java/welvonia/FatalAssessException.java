/*
 * Reports a fatal setup error on stderr with its cause and stack trace, then aborts the
 * assessment. Because abort exits the JVM, the constructor never returns normally.
 */
package welvonia;

public class FatalAssessException extends RuntimeException {
  
  public FatalAssessException(WelvoNia ca, String message, Throwable reason) {
    super(message, reason) ;
    System.err.println("FATAL: " + message) ;
    System.err.println(reason) ;
    printStackTrace() ;
    ca.abort() ;
  }
  
}
