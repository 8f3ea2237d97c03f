package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class MethodException extends MethodExit
{
    Throwable v;

    MethodException(Throwable t)
    {
        v = t;
    }

    @Override
    public String toString()
    {
        return "X" + v;
    }

    @Override
    public void write(DataOutputStream out) throws IOException
    {
        out.writeByte('X');
        // Write the id of the Throwable, and the id of its message, for
        // a type and brief human readable description of the problem.
        out.writeLong(ReferenceTable.getId(v));
        out.writeLong(ReferenceTable.getId(v.getMessage()));
    }
}
