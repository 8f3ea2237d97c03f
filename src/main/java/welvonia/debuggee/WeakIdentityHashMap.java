package welvonia.debuggee;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A map that compares its keys by identity and holds them weakly, so that
 * the traced program's objects can still be collected. The entry of a
 * collected key is dropped on the next get or put.
 */
class WeakIdentityHashMap<K, V>
{
    private Map<Key, V> map = new HashMap<Key, V>();
    private ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    public V get(Object key)
    {
        expunge();
        return map.get(new Key(key, null));
    }

    public V put(K key, V value)
    {
        expunge();
        return map.put(new Key(key, queue), value);
    }

    private void expunge()
    {
        Reference<?> r;
        while ((r = queue.poll()) != null)
            map.remove(r);
    }

    private static class Key extends WeakReference<Object>
    {
        int hash;

        Key(Object o, ReferenceQueue<Object> q)
        {
            super(o, q);
            hash = System.identityHashCode(o);
        }

        @Override
        public int hashCode()
        {
            return hash;
        }

        @Override
        public boolean equals(Object o)
        {
            // A cleared key equals only itself, so that expunge can remove it.
            if (o == this) return true;
            if (!(o instanceof Key)) return false;
            Object referent = get();
            return referent != null && referent == ((Key)o).get();
        }
    }
}
