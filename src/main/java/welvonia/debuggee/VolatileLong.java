/*
 * Holds a long with a thread id and operation count; each readObject call logs a volatile read and
 * returns the value.
 */
package welvonia.debuggee;

public class VolatileLong
{
    long thread;
    long op;
    long value;

    public VolatileLong(long value, long threadId, long op)
    {
        this.thread = threadId;
        this.op = op;
        this.value = value;
    }
    
    public long readObject()
    {
        DebugCalls.volatileReadLong(thread, op, value);
        return value;
    }
}
