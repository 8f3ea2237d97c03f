/*
 * The volatile-read form of a reference entry: '!', then the thread id and operation count as
 * longs, then the usual 'A' entry, which makes 26 bytes in all.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class VolatileRefOut extends RefOut
{
    private long op;
    private long thread;
    
    VolatileRefOut(long thread, long op, Object o)
    {
        super(o);
        this.thread = thread;
        this.op = op;
    }

    @Override
    public String toString()
    {
        return "!A" + v;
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
