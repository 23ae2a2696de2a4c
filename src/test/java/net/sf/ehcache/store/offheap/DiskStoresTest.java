/*
 * Exercises OffHeapDiskStore and OffHeapPersistentDiskStore directly, each on a 1024-byte cache in
 * a JUnit temporary folder. The tests cover overflow operations and cleanup, expiry while the
 * store is being emptied, refusal of bad disk paths, recovery across dispose and create, eviction
 * beyond maxElementsOnDisk, and the cases where a persistent store must come back empty.
 */
package net.sf.ehcache.store.offheap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.DefaultElementValueComparator;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStore;
import net.sf.ehcache.store.offheap.disk.persistent.OffHeapPersistentDiskStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskStoresTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void overflowStoreKeepsElementsOnDiskUntilDisposed() throws Exception {
        String path = folder.getRoot().getPath();
        OffHeapDiskStore store = new OffHeapDiskStore(Caches.cache("a/b", 1024), path);
        DefaultElementValueComparator comparator = new DefaultElementValueComparator();
        for (int i = 0; i < 200; i++) {
            assertTrue(store.put(new Element(i, "value " + i)));
        }
        assertEquals("value 7", store.get(7).getObjectValue());
        // Key 8 is already present, so putIfAbsent keeps the stored value and returns it.
        assertEquals("value 8", store.putIfAbsent(new Element(8, "x")).getObjectValue());
        assertEquals("value 9", store.replace(new Element(9, "nine")).getObjectValue());
        // Succeeds because the previous replace stored "nine". The removeElement on the next line,
        // which passes that now stale value, then returns null and removes nothing.
        assertTrue(store.replace(new Element(9, "nine"), new Element(9, "9"), comparator));
        assertNull(store.removeElement(new Element(9, "nine"), comparator));
        assertEquals("9", store.removeElement(new Element(9, "9"), comparator).getObjectValue());
        assertEquals("value 10", store.remove(10).getObjectValue());
        // 200 puts, less keys 9 and 10, leaves 198.
        assertEquals(198, store.getOnDiskSize());
        assertEquals(198, store.getKeys().size());
        assertTrue(store.containsKeyOnDisk(11));
        // The overflow store keeps its elements on disk, not off-heap.
        assertFalse(store.containsKeyOffHeap(11));
        // At least ten bytes per stored element.
        assertTrue(store.getOnDiskSizeInBytes() > 198 * 10);
        // The slash in the cache name "a/b" becomes an underscore in the data file's name.
        File data = new File(path, "a_b.data");
        assertTrue(data.isFile());
        store.dispose();
        // A second dispose must not throw, and disposing deletes the data file.
        store.dispose();
        assertFalse(data.exists());
    }

    @Test
    public void overflowExpirySkipsKeysRemovedDuringThePass() throws Exception {
        Cache cache = Caches.cache("expiry", 1024);
        OffHeapDiskStore store = new OffHeapDiskStore(cache, folder.getRoot().getPath());
        // Two one-second elements expire, and the first expiry heard empties the store, so the
        // pass must not also report the second, already removed key.
        assertEquals(1, Caches.expireWhileEmptying(cache, store).expired.size());
        assertEquals(0, store.getSize());
        store.dispose();
    }

    @Test
    public void diskPathMustBeADirectory() throws Exception {
        File file = folder.newFile("file");
        // A null path and a path naming a plain file must both be refused by both store kinds.
        for (String path : new String[] {null, file.getPath()}) {
            try {
                new OffHeapDiskStore(Caches.cache("c", 1024), path);
                fail();
            } catch (CacheException e) {
                // expected
            }
            try {
                OffHeapPersistentDiskStore.create(Caches.cache("c", 1024), path);
                fail();
            } catch (CacheException e) {
                // expected
            }
        }
    }

    @Test
    public void persistentStoreRecoversItsElements() throws Exception {
        String path = folder.getRoot().getPath();
        OffHeapPersistentDiskStore store = OffHeapPersistentDiskStore.create(Caches.cache("p", 1024), path);
        for (int i = 0; i < 100; i++) {
            store.put(new Element(i, "value " + i));
        }
        // Key 0 is removed before flush and dispose, so it must stay absent after recovery while
        // the other 99 come back.
        store.remove(0);
        store.flush();
        store.dispose();
        store = OffHeapPersistentDiskStore.create(Caches.cache("p", 1024), path);
        assertEquals(99, store.getSize());
        assertNull(store.get(0));
        assertEquals("value 42", store.get(42).getObjectValue());
        // The recovered store takes new puts alongside the recovered elements.
        store.put(new Element(100, "new"));
        assertEquals("value 99", store.get(99).getObjectValue());
        assertEquals("new", store.get(100).getObjectValue());
        store.dispose();
    }

    @Test
    public void persistentStoreEvictsBeyondMaxElementsOnDisk() {
        Cache cache = Caches.cache("max", 1024);
        cache.getCacheConfiguration().setMaxElementsOnDisk(10);
        Caches events = Caches.listen(cache);
        OffHeapPersistentDiskStore store = OffHeapPersistentDiskStore.create(cache, folder.getRoot().getPath());
        for (int i = 0; i < 300; i++) {
            store.put(new Element(i, i));
        }
        // each of the 16 segments keeps the mapping it has just added
        assertTrue(store.getSize() <= 16);
        // Every mapping not kept must have been reported as evicted, and the first evicted key
        // must no longer be readable.
        assertEquals(300 - store.getSize(), events.evicted.size());
        assertNull(store.get(events.evicted.get(0).getObjectKey()));
        store.dispose();
    }

    @Test
    public void persistentStoreStartsEmptyWhenItsIndexCannotBeTrusted() throws Exception {
        File corrupt = folder.newFolder("corrupt");
        disposeWithOneElement(corrupt);
        // Overwrites the index with three bytes after a normal dispose; the store must then start
        // empty rather than use it.
        FileOutputStream index = new FileOutputStream(new File(corrupt, "p.index"));
        index.write(new byte[] {1, 2, 3});
        index.close();
        assertEquals(0, OffHeapPersistentDiskStore.create(Caches.cache("p", 1024), corrupt.getPath()).getSize());

        File stale = folder.newFolder("stale");
        disposeWithOneElement(stale);
        File data = new File(stale, "p.data");
        // Makes the data file five seconds newer than the index, which must also make the store
        // start empty.
        assertTrue(data.setLastModified(new File(stale, "p.index").lastModified() + 5000));
        assertEquals(0, OffHeapPersistentDiskStore.create(Caches.cache("p", 1024), stale.getPath()).getSize());

        // A directory with this auto-created name must likewise start empty, even after a normal
        // dispose.
        File auto = folder.newFolder("ehcache_auto_created_1");
        disposeWithOneElement(auto);
        assertEquals(0, OffHeapPersistentDiskStore.create(Caches.cache("p", 1024), auto.getPath()).getSize());
    }

    /**
     * Leaves behind the files of a one-element store that was disposed normally.
     */
    private static void disposeWithOneElement(File path) {
        OffHeapPersistentDiskStore store = OffHeapPersistentDiskStore.create(Caches.cache("p", 1024), path.getPath());
        store.put(new Element("a", 1));
        store.dispose();
    }
}
