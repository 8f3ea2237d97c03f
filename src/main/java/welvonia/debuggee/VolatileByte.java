/*
 * Holds a byte with a thread id and operation count; each readObject call logs a volatile read and
 * returns the value.
 */
package welvonia.debuggee;

public class VolatileByte
{
    long thread;
    long op;
    byte value;

    public VolatileByte(byte value, long threadId, long op)
    {
        this.thread = threadId;
        this.op = op;
        this.value = value;
    }
    
    public byte readObject()
    {
        DebugCalls.volatileReadByte(thread, op, value);
        return value;
    }
}
