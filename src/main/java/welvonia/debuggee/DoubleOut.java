/*
 * A logged double result: the tag 'D', then the eight-byte form from writeDouble, nine bytes per
 * entry.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class DoubleOut extends OperationEnd
{
    double v;

    DoubleOut(double d)
    {
        v = d;
    }

    @Override
    public String toString()
    {
        return "D" + v;
    }
    
    @Override
    public void write(DataOutputStream out) throws IOException
    {
        out.writeByte('D');
        out.writeDouble(v);
    }
}
