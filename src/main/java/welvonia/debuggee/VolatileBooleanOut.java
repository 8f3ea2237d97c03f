/*
 * The volatile-read form of a boolean entry: '!', then the thread id and operation count as longs,
 * then the usual 'Z' entry, which makes 19 bytes in all.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class VolatileBooleanOut extends BooleanOut
{
    private long op;
    private long thread;
    
    VolatileBooleanOut(long thread, long op, boolean b)
    {
        super(b);
        this.thread = thread;
        this.op = op;
    }

    @Override
    public String toString()
    {
        return "!Z" + v;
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
