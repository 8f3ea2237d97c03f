/*
 * Holds a char with a thread id and operation count; each readObject call logs a volatile read and
 * returns the value.
 */
package welvonia.debuggee;

public class VolatileChar
{
    long thread;
    long op;
    char value;

    public VolatileChar(char value, long threadId, long op)
    {
        this.thread = threadId;
        this.op = op;
        this.value = value;
    }
    
    public char readObject()
    {
        DebugCalls.volatileReadChar(thread, op, value);
        return value;
    }
}
