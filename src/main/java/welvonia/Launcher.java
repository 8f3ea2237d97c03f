/*
 * Contract shared by the native and pure-Java launchers; start must be called before
 * resetWatchdog.
 */
package welvonia;

import java.io.IOException;

/** A Launcher starts a process and lets you reset a watchdog for it;
    the process may be killed after a timeout (if the timeout value is
    positive) unless the watchdog is reset.
*/

interface Launcher {
    
    public Process start() throws IOException ;
    
    public void resetWatchdog() ;
    
}
