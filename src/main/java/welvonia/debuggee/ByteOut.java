/*
 * A logged byte result: the tag 'B' and then the byte itself, two bytes per entry, shown by
 * toString as a signed decimal.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class ByteOut extends OperationEnd
{
    byte v;

    ByteOut(byte b)
    {
        v = b;
    }

    @Override
    public String toString()
    {
        return "B" + v;
    }
    
    @Override
    public void write(DataOutputStream out) throws IOException
    {
        out.writeByte('B');
        out.writeByte(v);
    }
}
