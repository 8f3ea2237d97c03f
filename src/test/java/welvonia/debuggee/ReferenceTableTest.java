/*
 * Checks ReferenceTable.getId: one object keeps its id, an equal but distinct object gets another,
 * null gets 0, and taking an id does not stop collection.
 */
package welvonia.debuggee;

import java.lang.ref.WeakReference;

import junit.framework.TestCase;

public class ReferenceTableTest extends TestCase {

    public void testIdsFollowIdentity()
    {
        // new String makes two distinct but equal objects, so the ids are shown to follow
        // identity, not equals.
        String a = new String("same");
        String b = new String("same");
        long id = ReferenceTable.getId(a);
        assertEquals(id, ReferenceTable.getId(a));
        assertTrue(id != ReferenceTable.getId(b));
        assertEquals(0, ReferenceTable.getId(null));
    }

    public void testKeysCanBeCollected() throws Exception
    {
        Object o = new Object();
        ReferenceTable.getId(o);
        WeakReference<Object> ref = new WeakReference<Object>(o);
        o = null;
        // System.gc is only a request, so it is tried up to 50 times, 10 ms apart.
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(ref.get());
    }
}
