/*
 * The volatile-read form of a float entry: '!', then the thread id and operation count as longs,
 * then the usual 'F' entry, which makes 22 bytes in all.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class VolatileFloatOut extends FloatOut
{
    private long op;
    private long thread;
    
    VolatileFloatOut(long thread, long op, float f)
    {
        super(f);
        this.thread = thread;
        this.op = op;
    }

    @Override
    public String toString()
    {
        return "!F" + v;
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
