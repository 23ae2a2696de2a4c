/*
 * Tests OffHeapStore on its own, each test building a store over a cache from the Caches helper
 * with an off-heap size in bytes. The tests cover what the single-key operations return, writer
 * callbacks, eviction when the area is full, per-key and whole-store locking reached through the
 * store's internal context, expiry, the JMX bean, and a map built from an explicit configuration.
 * The lock tests need a second thread, and the single-thread executor supplies it. Tests never
 * share state: each starts a new store and a new cache name.
 */
package net.sf.ehcache.store.offheap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.concurrent.CacheLockProvider;
import net.sf.ehcache.concurrent.LockType;
import net.sf.ehcache.concurrent.Sync;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.DefaultElementValueComparator;
import net.sf.ehcache.store.offheap.configuration.ExplicitConfiguration;
import net.sf.ehcache.writer.CacheWriterManager;

import org.junit.After;
import org.junit.Test;

public class OffHeapStoreTest {

    /**
     * 1048576 bytes; the cache sizes below are multiples of this or of 1024.
     */
    private static final long MB = 1024 * 1024;

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own executor.
     */
    private final ExecutorService other = Executors.newSingleThreadExecutor();

    @After
    public void stopOther() {
        other.shutdownNow();
    }

    /**
     * create is expected to throw CacheException when its second argument is null; the other tests
     * avoid this by calling the constructor directly.
     */
    @Test(expected = CacheException.class)
    public void createRefusesWithoutLicence() {
        OffHeapStore.create(Caches.cache("refused", MB), null);
    }

    @Test
    public void storesElements() {
        // 16 MB leaves ample room, so nothing in this test is evicted.
        OffHeapStore store = new OffHeapStore(Caches.cache("ops", 16 * MB));
        DefaultElementValueComparator comparator = new DefaultElementValueComparator();
        Element one = new Element("one", 1);
        assertTrue(store.put(one));
        assertTrue(store.put(new Element("two", 2)));
        // put returns true for a new key and false when it overwrote one; the overwrite still
        // takes effect, so get sees 22.
        assertFalse(store.put(new Element("two", 22)));
        assertEquals(22, store.get("two").getObjectValue());
        // putIfAbsent leaves "one" at 1 and returns the mapped element; for the absent "three" it
        // returns null and stores the element.
        assertEquals(one, store.putIfAbsent(new Element("one", 11)));
        assertNull(store.putIfAbsent(new Element("three", 3)));
        // replace(Element) returns the element it displaced (value 3) and, for the absent "four",
        // returns null without storing.
        assertEquals(3, store.replace(new Element("three", 33)).getObjectValue());
        assertNull(store.replace(new Element("four", 4)));
        // The three-argument replace compares values through the comparator: 0 does not match the
        // stored 1, so it fails; the original element matches, so "one" becomes 10.
        assertFalse(store.replace(new Element("one", 0), new Element("one", 10), comparator));
        assertTrue(store.replace(one, new Element("one", 10), comparator));
        // removeElement compares the same way: value 1 no longer matches after the replace, so
        // null; value 10 matches, and the removed element is returned.
        assertNull(store.removeElement(new Element("one", 1), comparator));
        assertEquals(10, store.removeElement(new Element("one", 10), comparator).getObjectValue());
        // What remains is "two" (22) and "three" (33), so both counts are 2.
        assertEquals(new HashSet<Object>(java.util.Arrays.asList("two", "three")), new HashSet<Object>(store.getKeys()));
        assertEquals(2, store.getSize());
        assertEquals(2, store.getOffHeapSize());
        assertTrue(store.getOffHeapSizeInBytes() > 0);
        assertTrue(store.containsKeyOffHeap("two"));
        assertEquals(33, store.remove("three").getObjectValue());
        store.removeAll();
        assertEquals(0, store.getSize());
        assertEquals(0, store.getOffHeapSizeInBytes());
        // java.lang.Object is not Serializable; the put is expected to throw CacheException and to
        // leave no mapping for the key.
        try {
            store.put(new Element("object", new Object()));
            fail();
        } catch (CacheException e) {
            assertFalse(store.containsKey("object"));
        }
        // A second dispose must not throw.
        store.dispose();
        store.dispose();
    }

    @Test
    public void writerHearsOfPutsAndRemovals() {
        OffHeapStore store = new OffHeapStore(Caches.cache("writer", MB));
        final List<Object> heard = new ArrayList<Object>();
        // Records calls in order: the value for each put, and "key=element" for each remove.
        CacheWriterManager writer = new CacheWriterManager() {
            @Override
            public void put(Element element) {
                heard.add(element.getObjectValue());
            }

            @Override
            public void remove(CacheEntry entry) {
                heard.add(entry.getKey() + "=" + entry.getElement());
            }
        };
        store.putWithWriter(new Element("a", 1), writer);
        store.putWithWriter(new Element("a", 2), writer);
        // removeWithWriter returns the removed element and tells the writer even for an absent
        // key, which shows up as "b=null".
        assertEquals(2, store.removeWithWriter("a", writer).getObjectValue());
        assertNull(store.removeWithWriter("b", writer));
        assertEquals(1, heard.get(0));
        assertEquals(2, heard.get(1));
        // Only the start of the element's string form is checked.
        assertTrue(((String) heard.get(2)).startsWith("a=[ key = a, value=2"));
        assertEquals("b=null", heard.get(3));
        assertEquals(0, store.getSize());
    }

    @Test
    public void fullAreaEvictsAndTellsListeners() {
        // 100 values of 2 KB come to 200 KB against a 64 KB area, so at most 32 raw values fit and
        // evictions must occur. The lower bound of 10 checks that overhead does not take most of
        // the space.
        Cache cache = Caches.cache("full", 64 * 1024);
        Caches events = Caches.listen(cache);
        OffHeapStore store = new OffHeapStore(cache);
        for (int i = 0; i < 100; i++) {
            store.put(new Element(i, new byte[2048]));
        }
        assertTrue(store.getSize() > 10 && store.getSize() < 100);
        assertTrue(store.getOffHeapSizeInBytes() <= 64 * 1024);
        // Each of the 100 distinct keys must either still be stored or have been reported evicted
        // exactly once.
        assertEquals(100 - store.getSize(), events.evicted.size());
        assertNull(store.get(events.evicted.get(0).getObjectKey()));
    }

    @Test
    public void locksKeepOtherWritersOut() throws Exception {
        final OffHeapStore store = new OffHeapStore(Caches.cache("locks", 16 * MB));
        // The test relies on the internal context being a CacheLockProvider.
        CacheLockProvider locks = (CacheLockProvider) store.getInternalContext();
        Object[] keys = new Object[100];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = i;
        }
        // Key 0 appears twice, so its lock is taken twice; the unlock with the same list must
        // release both holds, as the isWriteLocked check below confirms.
        locks.getAndWriteLockAllSyncForKeys(keys[0], keys[1], keys[0]);
        // Key 1 is write-locked by this thread, so this put has to wait.
        Future<?> put = other.submit(() -> store.put(new Element(1, "other")));
        assertBlocked(put);
        locks.unlockWriteLockForAllKeys(keys[0], keys[1], keys[0]);
        put.get(5, TimeUnit.SECONDS);
        assertFalse(((ReentrantReadWriteLock) store.getLock(0)).isWriteLocked());

        final Sync held = locks.getSyncForKey(keys[50]);
        other.submit(() -> held.lock(LockType.WRITE)).get();
        try {
            // The other thread holds key 50, so locking all 100 keys with timeout argument 10 must
            // throw TimeoutException.
            locks.getAndWriteLockAllSyncForKeys(10, keys);
            fail();
        } catch (TimeoutException e) {
            // After the timeout, no lock taken before reaching key 50 may still be held by this
            // thread.
            for (Object key : keys) {
                assertFalse(((ReentrantReadWriteLock) store.getLock(key)).isWriteLockedByCurrentThread());
            }
        }
        // A ReentrantReadWriteLock write lock can only be released by its owner; any other thread
        // gets IllegalMonitorStateException. The unlock is therefore sent to the same thread that
        // took the lock.
        other.submit(() -> held.unlock(LockType.WRITE)).get();

        // The store-wide write lock blocks a put of any key, here 2.
        store.writeLock();
        put = other.submit(() -> store.put(new Element(2, "other")));
        assertBlocked(put);
        store.writeUnlock();
        put.get(5, TimeUnit.SECONDS);
        assertEquals("other", store.get(2).getObjectValue());
    }

    /**
     * Passes only if the task is still running after 200 ms. If the task completes, the call
     * reaches fail(). If the task throws, get throws ExecutionException, which is not caught.
     * Either way the test fails.
     */
    private static void assertBlocked(Future<?> future) throws Exception {
        try {
            future.get(200, TimeUnit.MILLISECONDS);
            fail();
        } catch (TimeoutException e) {
            // still waiting for the lock
        }
    }

    @Test
    public void expirySkipsKeysRemovedDuringThePass() throws Exception {
        Cache cache = Caches.cache("expiry", MB);
        OffHeapStore store = new OffHeapStore(cache);
        // The helper is given both the cache and the store. Exactly one element must be reported
        // expired, and the store must be empty afterwards.
        assertEquals(1, Caches.expireWhileEmptying(cache, store).expired.size());
        assertEquals(0, store.getSize());
    }

    @Test
    public void mbeanReadsTheStoreSize() throws Exception {
        OffHeapStore store = new OffHeapStore(Caches.cache("mbean", MB));
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("test:type=OffHeapStore");
        // Registering an ObjectName that is already taken throws InstanceAlreadyExistsException,
        // so the finally block unregisters the bean even when an assertion fails.
        server.registerMBean(store.getMBean(), name);
        try {
            store.put(new Element("a", 1));
            store.put(new Element("b", 2));
            // Size is read as a long attribute, and its value must equal the two puts.
            assertEquals(2L, server.getAttribute(name, "Size"));
            assertTrue((Long) server.getAttribute(name, "OccupiedMemory") > 0);
        } finally {
            server.unregisterMBean(name);
        }
    }

    @Test
    public void explicitConfigurationGivesItsConcurrency() {
        // Only the outcome is checked: 4 ordered locks, and 50 distinct keys all kept and
        // readable.
        EhcacheConcurrentOffHeapClockCache map = EhcacheConcurrentOffHeapClockCache.create(new RegisteredEventListeners(),
                new ExplicitConfiguration(MB, 64 * 1024, 256 * 1024, 4, 64, 4096));
        assertEquals(4, map.getOrderedLocks().size());
        for (int i = 0; i < 50; i++) {
            map.put(i, new Element(i, i));
        }
        assertEquals(50, map.size());
        assertEquals(7, map.get(7).getObjectValue());
    }
}
