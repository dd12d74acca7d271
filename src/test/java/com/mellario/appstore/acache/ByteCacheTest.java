/*
 * Checks ByteCache's eviction policies and its expiry. evictedBy runs one fixed access pattern on
 * a three-slot cache with the given policy and returns the single key that a fourth put pushed
 * out. Sleeps between steps keep the timestamps apart for policies that order by time.
 */
package com.mellario.appstore.acache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteCacheTest {

    /** a is put and read at once, b and c later, then b is read twice; d makes room. */
    private static String evictedBy(CachePloy<byte[]> ploy) throws Exception {
        // Capacity 3: after a, b and c, putting d must evict exactly one entry.
        ByteCache cache = new ByteCache(3);
        cache.setCachePloy(ploy);
        cache.put("a", new byte[] {1});
        Thread.sleep(5);
        cache.get4Memory("a");
        Thread.sleep(5);
        cache.put("b", new byte[] {2});
        Thread.sleep(5);
        cache.put("c", new byte[] {3});
        Thread.sleep(5);
        cache.get4Memory("b");
        cache.get4Memory("b");
        cache.put("d", new byte[] {4});
        Set<String> gone = new HashSet<String>();
        for (String key : new String[] {"a", "b", "c"}) {
            // These reads run only after d's put, so they cannot change which key was evicted.
            if (cache.get4Memory(key) == null) {
                gone.add(key);
            }
        }
        assertNotNull(cache.get4Memory("d"));
        assertEquals(1, gone.size());
        return gone.iterator().next();
    }

    @Test
    public void fullCacheEvictsByItsPolicy() throws Exception {
        // FIFO drops a, the first put. FILO drops c, the last put before d. LFU drops c, which was
        // never read, while a was read once and b twice. LRU drops a, whose last use, the read
        // after its put, is older than c's put and b's reads.
        assertEquals("a", evictedBy(new CachePloyFIFO<byte[]>()));
        assertEquals("c", evictedBy(new CachePloyFILO<byte[]>()));
        assertEquals("c", evictedBy(new CachePloyLFU<byte[]>()));
        assertEquals("a", evictedBy(new CachePloyLRU<byte[]>()));
    }

    @Test
    public void expiredEntriesAreDropped() throws Exception {
        ByteCache cache = new ByteCache(3);
        // With a valid time of 50, the 80 ms sleep below outlasts it.
        cache.setValidTime(50);
        cache.put("x", new byte[] {1});
        assertNotNull(cache.get4Memory("x"));
        Thread.sleep(80);
        assertNull(cache.get4Memory("x"));
        // An expired read also removes the key, so the key set ends up empty.
        assertEquals(0, cache.keySet().size());
    }
}
