/*
 * A logged reference result: the tag 'A', then the object's reference-table id, where null is
 * written as 0 and a new object is registered in the string file.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

class RefOut extends OperationEnd
{
    Object v;

    RefOut(Object o)
    {
        v = o;
    }

    @Override
    public String toString()
    {
        return "A" + v;
    }

    @Override
    public void write(DataOutputStream out) throws IOException
    {
        out.writeByte('A');
        out.writeLong(ReferenceTable.getId(v));
    }
}
