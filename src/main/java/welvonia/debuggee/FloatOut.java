/*
 * A logged float result: the tag 'F', then the four-byte form from writeFloat, five bytes per
 * entry.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class FloatOut extends OperationEnd
{
    float v;

    FloatOut(float f)
    {
        v = f;
    }

    @Override
    public String toString()
    {
        return "F" + v;
    }

    @Override
    public void write(DataOutputStream out) throws IOException
    {
        out.writeByte('F');
        out.writeFloat(v);
    }
}
