/*
 * Holds a float with a thread id and operation count; each readObject call logs a volatile read
 * and returns the value unchanged.
 */
package welvonia.debuggee;

public class VolatileFloat
{
    long thread;
    long op;
    float value;

    public VolatileFloat(float value, long threadId, long op)
    {
        this.thread = threadId;
        this.op = op;
        this.value = value;
    }
    
    public float readObject()
    {
        DebugCalls.volatileReadFloat(thread, op, value);
        return value;
    }
}
