/*
 * A result entry that carries no value, the single byte 'V'; DebugCalls also writes it when a
 * monitor object isn't Instrumented.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class VoidOut extends OperationEnd
{
    @Override
    public String toString()
    {
        return "V";
    }
    
    @Override
    public void write(DataOutputStream out) throws IOException
    {
        out.writeByte('V');
    }
}
