/*
 * Checks that each of the eight Volatile*Out operations writes the byte '!', then the two longs
 * given as its first two constructor arguments, then exactly the bytes that the plain *Out
 * operation writes for the same value.
 */
package welvonia.debuggee;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import junit.framework.TestCase;

public class VolatileOutTest extends TestCase {

    /**
     * Writes one operation into a DataOutputStream over an in-memory buffer and returns the bytes,
     * flushed first so that none stay buffered.
     */
    static byte[] bytes(Operation op) throws Exception
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        op.write(out);
        out.flush();
        return buffer.toByteArray();
    }

    /** A volatile read is written as '!', thread, op, then the value's own record. */
    public void testVolatileReadsWriteTheirValue() throws Exception
    {
        Object ref = new Object();
        Operation[][] reads = {
            { new VolatileBooleanOut(3, 7, true), new BooleanOut(true) },
            { new VolatileByteOut(3, 7, (byte) 5), new ByteOut((byte) 5) },
            { new VolatileCharOut(3, 7, 'c'), new CharOut('c') },
            { new VolatileDoubleOut(3, 7, 2.5), new DoubleOut(2.5) },
            { new VolatileFloatOut(3, 7, 1.5f), new FloatOut(1.5f) },
            { new VolatileIntOut(3, 7, 42), new IntOut(42) },
            { new VolatileLongOut(3, 7, 9L), new LongOut(9L) },
            { new VolatileRefOut(3, 7, ref), new RefOut(ref) },
        };
        // Each expected record starts with 17 bytes, one for '!' and eight for each long, followed
        // by the record of the plain operation.
        for (Operation[] read : reads) {
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(expected);
            out.writeByte('!');
            out.writeLong(3);
            out.writeLong(7);
            out.write(bytes(read[1]));
            out.flush();
            // Arrays.equals compares content, and the operation's toString names the failing case.
            assertTrue(read[0].toString(), Arrays.equals(expected.toByteArray(), bytes(read[0])));
        }
    }
}
