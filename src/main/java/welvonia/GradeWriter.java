/*
 * Sends grade text both to a given Writer and to standard output, flushing the console after each
 * write.
 */
package welvonia;

import java.io.IOException;
import java.io.Writer;

public class GradeWriter {
    
    Writer w ;
    
    public GradeWriter(Writer writer) { w = writer ; }
    
    public void write(String text) throws IOException {
	w.write(text) ;
	System.out.print(text) ;
	System.out.flush() ;
    }
    
    public void close() throws IOException { w.close() ; }
}
