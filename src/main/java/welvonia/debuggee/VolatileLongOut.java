/*
 * The volatile-read form of a long entry: '!', then the thread id and operation count as longs,
 * then the usual 'L' entry, which makes 26 bytes in all.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class VolatileLongOut extends LongOut
{
    private long op;
    private long thread;
    
    VolatileLongOut(long thread, long op, long l)
    {
        super(l);
        this.thread = thread;
        this.op = op;
    }

    @Override
    public String toString()
    {
        return "!J" + v;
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
