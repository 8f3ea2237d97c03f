/*
 * Gives each object a long id and writes a side file that describes each id the first time it is
 * seen. Ids start at 1 and follow first-use order, while null is always 0. Each new object gets a
 * 'T' record linking it to the id of its class name, and each new String also gets an 'S' record
 * holding its text.
 */
package welvonia.debuggee;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class ReferenceTable
{
    static DataOutputStream out;
    static WeakIdentityHashMap<Object, Long> map;
    static long id;

    static
    {
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream("logs/strings")));
        } catch (FileNotFoundException foe) {
            // If the file can't be opened, out stays null and ids are still handed out, but they
            // are not recorded.
            System.err.println("String table open failed: " + foe.getMessage());
        }
        synchronized (ReferenceTable.class) {
            map = new WeakIdentityHashMap<Object, Long>();
        }
        id = 1;
    }

    static synchronized long getId(Object o)
    {
        if (o == null) return 0;

        Long refId = map.get(o);
        if (refId == null) {
            refId = id++;
            map.put(o, refId);

            try {
                // Output reference type, then content associated with it.
                long type = getId(o.getClass().getName());
                if (out != null) {
                    out.writeByte('T');
                    out.writeLong(refId);
                    out.writeLong(type);
                }
                if (o instanceof String && out != null) {
                    out.writeByte('S');
                    out.writeLong(refId);
                    out.writeUTF((String)o);
                }
            } catch (IOException ioe) {
                System.err.println("String table write failed: " + ioe.getMessage());
            }
        }

        return refId;
    }

    static synchronized void close()
    {
        if (out == null) return;

        try {
            out.close();
        } catch (IOException ioe) {
            System.err.println("String table close failed: " + ioe.getMessage());
        }
    }
}
