/*
 * Holds an int with a thread id and operation count; each readObject call logs a volatile read and
 * returns the value.
 */
package welvonia.debuggee;

public class VolatileInt
{
    long thread;
    long op;
    int value;

    public VolatileInt(int value, long threadId, long op)
    {
        this.thread = threadId;
        this.op = op;
        this.value = value;
    }
    
    public int readObject()
    {
        DebugCalls.volatileReadInt(thread, op, value);
        return value;
    }
}
