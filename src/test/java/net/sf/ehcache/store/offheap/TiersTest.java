/*
 * Builds tier stacks by their constructors and checks how reads, writes, expiry and eviction
 * behave across the tiers. Each stack puts an on-heap MemoryStore in front of an OffHeapStore;
 * some tests add a plain or persistent disk tier behind it, or wrap it in a transactional store.
 * onHeapFronted builds the common front, and its flag is true exactly where no disk tier follows.
 */
package net.sf.ehcache.store.offheap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStore;
import net.sf.ehcache.store.offheap.disk.persistent.OffHeapPersistentDiskStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tiers built the way OffHeapStore.create builds them, behind its licence check.
 */
public class TiersTest {

    /**
     * The rule creates a fresh folder before each test and deletes it afterwards, so disk files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static OnHeapFrontedOffHeapStore onHeapFronted(Cache cache, boolean noDiskBehind) {
        return new OnHeapFrontedOffHeapStore(cache.getCacheConfiguration(), MemoryStore.create(cache, null), new OffHeapStore(cache),
                noDiskBehind);
    }

    @Test
    public void onHeapTierFillsFromOffHeapAndKeepsNoStaleCopy() {
        Cache cache = Caches.cache("tier", 64 * 1024);
        OnHeapFrontedOffHeapStore store = onHeapFronted(cache, true);
        // Puts land off-heap only; "a" is not on heap until it is read.
        store.put(new Element("a", 1));
        store.put(new Element("b", 2));
        assertFalse(store.containsKeyInMemory("a"));
        // The read copies "a" onto the heap while it also stays off-heap.
        assertEquals(1, store.get("a").getObjectValue());
        assertTrue(store.containsKeyInMemory("a"));
        assertTrue(store.containsKeyOffHeap("a"));
        // After the overwrite, get must return 11 rather than the stale on-heap 1.
        store.put(new Element("a", 11));
        assertEquals(11, store.get("a").getObjectValue());
        // Two keys in total; only "a" is on heap; both are off-heap.
        assertEquals(2, store.getSize());
        assertEquals(1, store.getInMemorySize());
        assertEquals(2, store.getOffHeapSize());
        assertEquals(11, store.remove("a").getObjectValue());
        assertNull(store.get("a"));
        // 128 KB is larger than the whole 64 KB area, and no disk tier sits behind it, so the put
        // must fail without leaving a mapping.
        try {
            store.put(new Element("large", new byte[128 * 1024]));
            fail();
        } catch (CacheException e) {
            assertFalse(store.containsKey("large"));
        }
    }

    @Test
    public void expiryIsHeardOnceAndDropsTheCachedCopy() throws Exception {
        Cache cache = Caches.cache("expiry", 1024 * 1024);
        Caches events = Caches.listen(cache);
        OnHeapFrontedOffHeapStore store = onHeapFronted(cache, true);
        store.put(new Element("short", 1, 1));
        store.put(new Element("long", 2));
        // Both keys are read first, so each has an on-heap copy before expiry runs.
        store.get("short");
        store.get("long");
        // 1100 ms passes one second; only "short" is expected to expire.
        Thread.sleep(1100);
        store.expireElements();
        // The expiry is reported once, not once per tier, and the on-heap copy is gone too.
        assertEquals(1, events.expired.size());
        assertEquals("short", events.expired.get(0).getObjectKey());
        assertFalse(store.containsKeyInMemory("short"));
        assertNull(store.get("short"));
        assertEquals(2, store.get("long").getObjectValue());
        assertEquals(1, store.getSize());
    }

    @Test
    public void diskTierKeepsWhatOffHeapEvicts() {
        Cache cache = Caches.cache("disk", 64 * 1024);
        Caches events = Caches.listen(cache);
        Store store = new DiskBackedOffHeapStore(onHeapFronted(cache, false),
                new OffHeapDiskStore(cache, folder.getRoot().getPath()));
        for (int i = 0; i < 100; i++) {
            store.put(new Element(i, new byte[2048]));
            // The get after each put also brings the element onto the heap.
            store.get(i);
        }
        // The size counts all 100 elements even though off-heap holds fewer and evictions were
        // reported. Every value then reads back at its full 2048 bytes.
        assertEquals(100, store.getSize());
        assertTrue(store.getOffHeapSize() < 100);
        assertFalse(events.evicted.isEmpty());
        for (int i = 0; i < 100; i++) {
            assertEquals(2048, ((byte[]) store.get(i).getObjectValue()).length);
        }
        // A value too large for the off-heap area is still stored and read back whole, yet it is
        // not off-heap.
        store.put(new Element("large", new byte[128 * 1024]));
        assertEquals(128 * 1024, ((byte[]) store.get("large").getObjectValue()).length);
        assertFalse(store.containsKeyOffHeap("large"));
        store.dispose();
    }

    @Test
    public void persistentDiskTierRecovers() throws Exception {
        String path = folder.getRoot().getPath();
        Cache cache = Caches.cache("persistent", 64 * 1024);
        // Both stores use the same path, so the second one reads what the first wrote.
        Store store = new DiskBackedOffHeapStore(onHeapFronted(cache, false), OffHeapPersistentDiskStore.create(cache, path));
        store.put(new Element("a", 1));
        store.put(new Element("b", 2));
        // Flush and dispose come before reopening; the new stack must then see both keys.
        store.flush();
        store.dispose();
        store = new DiskBackedOffHeapStore(onHeapFronted(cache, false), OffHeapPersistentDiskStore.create(cache, path));
        assertEquals(2, store.getSize());
        assertEquals(2, store.get("b").getObjectValue());
        store.dispose();
    }

    @Test
    public void transactionalStoreServesTheTier() {
        Cache cache = Caches.cache("tx", 64 * 1024);
        // Plain store operations must work through the transactional wrapper.
        Store store = new TransactionalBackedStore(onHeapFronted(cache, true));
        store.put(new Element("a", 1));
        store.put(new Element("b", 2));
        assertEquals(1, store.get("a").getObjectValue());
        assertEquals(2, store.getSize());
        assertEquals(2, store.remove("b").getObjectValue());
        // After "b" is removed, only "a" is left.
        assertEquals(1, store.getKeys().size());
    }
}
