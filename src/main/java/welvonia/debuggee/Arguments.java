/*
 * Records a method's argument array as a '|' entry in the thread log, identifying the array and
 * each element by its reference-table id.
 */
package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

class Arguments extends Operation
{
    String[] args;

    Arguments(String[] a)
    {
        args = a;
    }

    @Override
    public String toString()
    {
        return "|" + Arrays.toString(args);
    }

    @Override
    public void write(DataOutputStream out) throws IOException
    {
        out.writeByte('|');
        out.writeLong(ReferenceTable.getId(args));
        out.writeInt(args.length);
        // Null elements are written as id 0, and each element takes eight bytes, so two strings
        // make a 29-byte entry.
        for (int i = 0; i < args.length; i++)
            out.writeLong(ReferenceTable.getId(args[i]));
    }
}
