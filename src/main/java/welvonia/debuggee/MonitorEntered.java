/*
 * Logged after a monitor is acquired: the tag 'M', then the thread id and operation count read
 * back from the object, 17 bytes.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class MonitorEntered extends OperationEnd
{
    long thread, op;

    MonitorEntered(long t, long o)
    {
        thread = t;
        op = o;
    }

    @Override
    public void write(DataOutputStream out) throws IOException
    {
        out.writeByte('M');
        out.writeLong(thread);
        out.writeLong(op);
    }
}
