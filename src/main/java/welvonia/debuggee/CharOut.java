/*
 * A logged char result: the tag 'C', then the char as two big-endian bytes, three bytes per entry.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class CharOut extends OperationEnd
{
    char v;

    CharOut(char c)
    {
        v = c;
    }

    @Override
    public String toString()
    {
        return "C" + v;
    }
    
    @Override
    public void write(DataOutputStream out) throws IOException
    {
        out.writeByte('C');
        out.writeChar(v);
    }
}
