/*
 * The volatile-read form of a double entry: '!', then the thread id and operation count as longs,
 * then the usual 'D' entry, which makes 26 bytes in all.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class VolatileDoubleOut extends DoubleOut
{
    private long op;
    private long thread;
    
    VolatileDoubleOut(long thread, long op, double d)
    {
        super(d);
        this.thread = thread;
        this.op = op;
    }

    @Override
    public String toString()
    {
        return "!D" + v;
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
