package welvonia.debuggee;

public class VolatileDouble
{
    long thread;
    long op;
    double value;

    public VolatileDouble(long threadId, long op, double value)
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
