/*
 * The volatile-read form of a char entry: '!', then the thread id and operation count as longs,
 * then the usual 'C' entry, which makes 20 bytes in all.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class VolatileCharOut extends CharOut
{
    private long op;
    private long thread;
    
    VolatileCharOut(long thread, long op, char c)
    {
        super(c);
        this.thread = thread;
        this.op = op;
    }

    @Override
    public String toString()
    {
        return "!C" + v;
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
