/*
 * The volatile-read form of an int entry: '!', then the thread id and operation count as longs,
 * then the usual 'I' entry, which makes 22 bytes in all.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class VolatileIntOut extends IntOut
{
    private long op;
    private long thread;
    
    VolatileIntOut(long thread, long op, int i)
    {
        super(i);
        this.thread = thread;
        this.op = op;
    }

    @Override
    public String toString()
    {
        return "!I" + v;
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
