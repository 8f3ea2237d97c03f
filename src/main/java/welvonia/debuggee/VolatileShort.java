/*
 * Holds a short with a thread id and operation count; readObject logs the value as an int volatile
 * read, widened to int, and returns it.
 */
package welvonia.debuggee;

public class VolatileShort
{
    long thread;
    long op;
    short value;

    public VolatileShort(short value, long threadId, long op)
    {
        this.thread = threadId;
        this.op = op;
        this.value = value;
    }
    
    public short readObject()
    {
        DebugCalls.volatileReadInt(thread, op, value);
        return value;
    }
}
