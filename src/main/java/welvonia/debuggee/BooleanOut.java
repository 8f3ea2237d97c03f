/*
 * A logged boolean result: the tag 'Z', then one byte, which writeBoolean sets to 1 for true and 0
 * for false.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class BooleanOut extends OperationEnd
{
    boolean v;

    BooleanOut(boolean b)
    {
        v = b;
    }

    @Override
    public String toString()
    {
        return "Z" + (v?"T":"F");
    }
    
    @Override
    public void write(DataOutputStream out) throws IOException
    {
        out.writeByte('Z');
        out.writeBoolean(v);
    }
}
