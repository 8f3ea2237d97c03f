/*
 * Marks a normal method exit as the single byte '}', which carries no payload.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class MethodExit extends Operation
{
    @Override
    public String toString()
    {
        return "}";
    }

    @Override
    public void write(DataOutputStream out) throws IOException
    {
        out.writeByte('}');
    }
}
