/*
 * Holds a boolean with a thread id and operation count; each readObject call logs a volatile read
 * and returns the value unchanged.
 */
package welvonia.debuggee;

public class VolatileBoolean
{
    long thread;
    long op;
    boolean value;

    public VolatileBoolean(boolean value, long threadId, long op)
    {
        this.thread = threadId;
        this.op = op;
        this.value = value;
    }
    
    public boolean readObject()
    {
        DebugCalls.volatileReadBoolean(thread, op, value);
        return value;
    }
}
