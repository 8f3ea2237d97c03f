/*
 * The volatile-read form of a byte entry: '!', then the thread id and operation count as longs,
 * then the usual 'B' entry, which makes 19 bytes in all.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class VolatileByteOut extends ByteOut
{
    private long op;
    private long thread;
    
    VolatileByteOut(long thread, long op, byte b)
    {
        super(b);
        this.thread = thread;
        this.op = op;
    }

    @Override
    public String toString()
    {
        return "!B" + v;
    }
    
    @Override
    public void write(DataOutputStream out) throws IOException
    {
        out.writeByte('!');
        out.writeLong(thread);
        out.writeLong(op);
        super.write(out);
    }
}
