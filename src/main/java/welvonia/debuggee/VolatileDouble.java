/*
 * Holds a double with a thread id and operation count; each readObject call logs a volatile read
 * and returns the value unchanged.
 */
package welvonia.debuggee;

public class VolatileDouble
{
    long thread;
    long op;
    double value;

    public VolatileDouble(double value, long threadId, long op)
    {
        this.thread = threadId;
        this.op = op;
        this.value = value;
    }
    
    public double readObject()
    {
        DebugCalls.volatileReadDouble(thread, op, value);
        return value;
    }
}
