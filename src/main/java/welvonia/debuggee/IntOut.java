/*
 * A logged int result: the tag 'I', then four big-endian bytes, five bytes per entry.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class IntOut extends OperationEnd
{
    int v;

    IntOut(int i)
    {
        v = i;
    }

    @Override
    public String toString()
    {
        return "I" + v;
    }

    @Override
    public void write(DataOutputStream out) throws IOException
    {
        out.writeByte('I');
        out.writeInt(v);
    }
}
