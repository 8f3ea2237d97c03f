/*
 * A logged long result: the tag 'L', then eight big-endian bytes, nine bytes in all.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class LongOut extends OperationEnd
{
    long v;

    LongOut(long l)
    {
        v = l;
    }

    @Override
    public void write(DataOutputStream out) throws IOException
    {
        out.writeByte('L');
        out.writeLong(v);
    }
}
