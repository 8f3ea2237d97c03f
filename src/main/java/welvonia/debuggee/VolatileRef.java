/*
 * Holds a reference with a thread id and operation count; each readObject call logs a volatile
 * read and returns the reference.
 */
package welvonia.debuggee;

public class VolatileRef
{
    long thread;
    long op;
    Object value;

    public VolatileRef(Object value, long threadId, long op)
    {
        this.thread = threadId;
        this.op = op;
        this.value = value;
    }
    
    public Object readObject()
    {
        DebugCalls.volatileReadRef(thread, op, value);
        return value;
    }
}
