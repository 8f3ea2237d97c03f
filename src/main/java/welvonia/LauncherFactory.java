/*
 * Builds a Launcher for one test class run with a timeout.
 */
package welvonia;

interface LauncherFactory {
    
    public Launcher getLauncher(long timeout, String classPath, String testClassName,
				String[] args) ;
    
}
