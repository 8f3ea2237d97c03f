/*
 * Marks entry into a method as '{' followed by the reference-table id of the given string, nine
 * bytes in all.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class MethodEnter extends Operation
{
    String v;

    MethodEnter(String c)
    {
        v = c;
    }

    @Override
    public String toString()
    {
        return "{" + v;
    }

    @Override
    public void write(DataOutputStream out) throws IOException
    {
        out.writeByte('{');
        out.writeLong(ReferenceTable.getId(v));
    }
}
