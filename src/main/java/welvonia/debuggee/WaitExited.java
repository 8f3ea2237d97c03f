/*
 * Logged after a wait returns: the tag 'W', then the thread id and operation count read back from
 * the object, 17 bytes.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class WaitExited extends OperationEnd
{
    long thread, op;

    WaitExited(long t, long o)
    {
        thread = t;
        op = o;
    }

    @Override
    public void write(DataOutputStream out) throws IOException
    {
        out.writeByte('W');
        out.writeLong(thread);
        out.writeLong(op);
    }
}
