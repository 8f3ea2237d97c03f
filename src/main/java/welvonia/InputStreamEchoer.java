/*
 * Thread that copies a stream line by line into the shared Log, tagging each line with a source
 * name. It registers itself as a writer when constructed and deregisters at end of stream, so
 * Log.waitFinished can wait for all the output.
 */
package welvonia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
   Echos an input stream to the log line by line.
   Used to attach to VM stdout and stderr.
*/

public class InputStreamEchoer extends Thread {
	private BufferedReader reader ;
    private String name ;
    private Log log ;
    
    public InputStreamEchoer(InputStream stream, String sourceName, Log logger) {
    	reader = new BufferedReader(new InputStreamReader(stream)) ;
    	name = sourceName ;
    	log = logger ;
    	// Registered in the constructor rather than in run, so a waitFinished call made before the
    	// thread is scheduled still counts it.
    	log.startWriter() ;
    }
    
    public void run() {
    	String line ;
    	do {
    		try {
    			line = reader.readLine() ;
    		}
    		catch (IOException ie) { line = null ; }
    		if (line != null) { log.output(name, line) ; }
    	} while (line != null) ;
    	log.endWriter() ;
    }
}
