/*
 * One package to instrument, with the instrumentation choices for it. Only yields can be set;
 * mutex removal and the server socket override are never asked for.
 */
package welvonia;

public class Instrumentation {
  
  private String name ;
  private boolean yielding ;
  
  public Instrumentation(String name) { this.name = name ; }
  
  public String getName() { return(name) ; }
  
  /** Add Thread.yield() calls before shared memory accesses. */
  public void setYielding(boolean yielding) { this.yielding = yielding ; }
  
  public boolean isYielding() { return(yielding) ; }
  
  public boolean isRemoveMutexes() { return(false) ; }
  
  public boolean isOverrideServerSocket() { return(false) ; }
  
}
