/*
 * Provides an off-heap Store backed by EhcacheConcurrentOffHeapClockCache and a factory that
 * layers it into cache tiers. create checks the license and warns on small on-heap sizes. It then
 * puts an on-heap MemoryStore in front of a new OffHeapStore, adds a disk tier for overflow or
 * persistent configurations, and wraps the result for transactional caches. Instance operations
 * delegate to the map, reject non-serializable elements and report only off-heap counts.
 * Whole-store locks and the LockProvider returned by getInternalContext both take segment locks in
 * map.getOrderedLocks order, and status moves from uninitialised to alive in the constructor and
 * to shutdown on the first dispose.
 */
package net.sf.ehcache.store.offheap;

import com.terracottatech.offheapstore.statistics.jmx.ConcurrentMapStatisticsManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.concurrent.CacheLockProvider;
import net.sf.ehcache.concurrent.ReadWriteLockSync;
import net.sf.ehcache.concurrent.Sync;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.AbstractStore;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.offheap.configuration.HeuristicConfiguration;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStore;
import net.sf.ehcache.store.offheap.disk.persistent.OffHeapPersistentDiskStore;
import net.sf.ehcache.store.offheap.util.SetAsList;
import net.sf.ehcache.writer.CacheWriterManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.terracotta.license.LicenseException;
import org.terracotta.license.ehcache.LicenseManager;

/**
 * Offheap store that is wrapped with additional lock methods to provide get/write locks and {@code LockSync}s
 */
public class OffHeapStore extends AbstractStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(OffHeapStore.class);

    private final String cacheName;
    private final EhcacheConcurrentOffHeapClockCache map;
    private final RegisteredEventListeners eventService;
    private final AtomicReference<Status> status = new AtomicReference<Status>(Status.STATUS_UNINITIALISED);

    public static Store create(Ehcache cache, final String diskPath) {
        try {
          LicenseManager.verifyOffHeapUsage(cache.getCacheManager());
        } catch (LicenseException e) {
          throw new CacheException(e.getMessage());
        }
        
        CacheConfiguration config = cache.getCacheConfiguration();
        // This is only a warning: creation goes on with any configured size, including sizes below
        // MINIMUM_RECOMMENDED_IN_MEMORY (100).
        if (config.getMaxElementsInMemory() < MINIMUM_RECOMMENDED_IN_MEMORY) {
            LOGGER.warn("The " + config.getName() + " cache is configured for off-heap and has a maxElementsInMemory of " 
                            + config.getMaxElementsInMemory() + ".  It is recommended to set maxElementsInMemory to at least " 
                            + MINIMUM_RECOMMENDED_IN_MEMORY + " elements when using an off-heap store, otherwise performance "
                            + "will be seriously degraded.");      
        }
        
        final FrontEndCacheTier store;
        // Overflow-to-disk is checked before disk persistence, so a configuration with both flags
        // gets the non-persistent OffHeapDiskStore. The last OnHeapFrontedOffHeapStore argument is
        // true only in the branch that adds no disk tier.
        if (config.isOverflowToDisk()) {
          store = new DiskBackedOffHeapStore(new OnHeapFrontedOffHeapStore(config, MemoryStore.create(cache, null), new OffHeapStore(cache), false), new OffHeapDiskStore(cache, diskPath));
        } else if (config.isDiskPersistent()) {
          store = new DiskBackedOffHeapStore(new OnHeapFrontedOffHeapStore(config, MemoryStore.create(cache, null), new OffHeapStore(cache), false), OffHeapPersistentDiskStore.create(cache, diskPath));
        } else {
          store = new OnHeapFrontedOffHeapStore(config, MemoryStore.create(cache, null), new OffHeapStore(cache), true);
        }

        // The transactional wrapper is applied last, around whichever tier stack was built above.
        if (config.getTransactionalMode().isTransactional()) {
          return new TransactionalBackedStore(store);
        } else {
          return store;
        }
    }

    public OffHeapStore(Ehcache cache) {
        CacheConfiguration config = cache.getCacheConfiguration();
        cacheName = cache.getName();
        // Off-heap sizing comes from a HeuristicConfiguration built from the cache name and
        // maxMemoryOffHeapInBytes, and the cache's event notification service also serves as the
        // eviction listener.
        map = EhcacheConcurrentOffHeapClockCache.create(cache.getCacheEventNotificationService(),
                new HeuristicConfiguration(cache.getName(), config.getMaxMemoryOffHeapInBytes()));
        eventService = cache.getCacheEventNotificationService();
        // The field starts uninitialised, so this compare-and-set succeeds on a new instance; the
        // AssertionError guards that invariant.
        if (!status.compareAndSet(Status.STATUS_UNINITIALISED, Status.STATUS_ALIVE)) {
            throw new AssertionError();
        }
    }

    private static final int MINIMUM_RECOMMENDED_IN_MEMORY = 100;

    /**
     * A null element is ignored and gives false; otherwise the result is true only when the key
     * had no previous mapping, because map.put returns the value it replaced.
     */
    @Override
    public boolean put(Element element) throws CacheException {
        if (element == null) {
            return false;
        }
        if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }
        
        return map.put(element.getKey(), element) == null;
    }

    @Override
    public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
        // The store is updated before the writer is called, so if the writer throws, the element
        // stays stored.
        boolean result = put(element);
        if (writerManager != null) {
            writerManager.put(element);
        }
        return result;
    }

    @Override
    public Element get(Object key) {
        if (key == null) {
            return null;
        }
        
        return map.get(key);
    }

    @Override
    public Element getQuiet(Object key) {
        // Delegates to get, so quiet and normal reads behave the same in this store.
        return get(key);
    }

    @Override
    public List<?> getKeys() {
        return new SetAsList<Serializable>(map.keySet());
    }

    @Override
    public Element remove(Object key) {
        if (key == null) {
            return null;
        }
        
        return map.remove(key);
    }

    @Override
    public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
        // The writer gets a CacheEntry even when nothing was removed, in which case its element is
        // null.
        Element removed = remove(key);
        if (writerManager != null) {
            writerManager.remove(new CacheEntry(key, removed));
        }
        return removed;
    }

    @Override
    public void removeAll() throws CacheException {
        map.clear();
    }

    @Override
    public Element putIfAbsent(Element element) throws NullPointerException {
        // There is no null check here, so a null element fails with NullPointerException at
        // isSerializable, as the throws clause declares.
        if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }
        return map.putIfAbsent(element.getKey(), element);
    }

    @Override
    public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
        if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }
        Object key = element.getObjectKey();
        // Holding the key's segment write lock keeps other threads from changing the mapping
        // between the get and the conditional remove. The result is the removed value, or null
        // when the key was absent or the comparator found no match.
        Lock l = map.getLock(key).writeLock();
        l.lock();
        try {
            Element value = map.get(key);
            if (!map.remove(key, element, comparator)) {
                return null;
            } else {
                return value;
            }
        } finally {
            l.unlock();
        }
    }

    @Override
    public boolean replace(Element old, Element element, ElementValueComparator comparator) throws NullPointerException,
            IllegalArgumentException {
        if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }
        // Succeeds only if the current mapping for the key matches old according to the
        // comparator.
        return map.replace(element.getKey(), old, element, comparator);
    }

    @Override
    public Element replace(Element element) throws NullPointerException {
        if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }
        // Returns the previous element, or null when the key had no mapping and nothing was
        // stored.
        return map.replace(element.getKey(), element);
    }

    @Override
    public void dispose() {
        // The compare-and-set lets only the first call made while the store is alive destroy the
        // map; later calls do nothing.
        if (status.compareAndSet(Status.STATUS_ALIVE, Status.STATUS_SHUTDOWN)) {
            map.destroy();
        }
    }

    @Override
    public int getSize() {
        return map.size();
    }

    @Override
    public int getInMemorySize() {
        // Zero because entries live only off-heap here; in the tiers built by create, on-heap
        // entries are counted by the fronting MemoryStore.
        return 0;
    }

    @Override
    public int getOffHeapSize() {
        return getSize();
    }

    @Override
    public int getOnDiskSize() {
        return 0;
    }

    @Override
    public int getTerracottaClusteredSize() {
        return 0;
    }

    @Override
    public long getInMemorySizeInBytes() {
        return 0;
    }

    @Override
    public long getOffHeapSizeInBytes() {
        // Reported as the bytes the map currently occupies off-heap, not its configured maximum.
        return map.getOccupiedMemory();
    }

    @Override
    public long getOnDiskSizeInBytes() {
        return 0;
    }

    @Override
    public Status getStatus() {
        return status.get();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsKeyOnDisk(Object key) {
        return false;
    }

    @Override
    public boolean containsKeyOffHeap(Object key) {
        return containsKey(key);
    }

    @Override
    public boolean containsKeyInMemory(Object key) {
        return false;
    }

    @Override
    public void expireElements() {
        // Walks the key set and removes each expired element with the two-argument remove. That
        // remove succeeds only if the key still maps to the same value, so an entry replaced
        // concurrently is neither removed nor reported as expired.
        Iterator<Serializable> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            Serializable key = iterator.next();
            Element value = get(key);
            if (value != null && value.isExpired() && map.remove(key, value)) {
                eventService.notifyElementExpiry(value, false);
            }
        }
    }

    @Override
    public void flush() throws IOException {
        // no op
    }

    @Override
    public boolean bufferFull() {
        return false;
    }

    @Override
    public Policy getInMemoryEvictionPolicy() {
        return null;
    }

    @Override
    public void setInMemoryEvictionPolicy(Policy policy) {
        // no-op
    }

    /**
     * Created lazily on first request, and the same instance is returned after that.
     */
    private CacheLockProvider lockProvider;

    @Override
    public Object getInternalContext() {
        CacheLockProvider lp = lockProvider;
        if (lp == null) {
            lockProvider = lp = new LockProvider();
        }
        return lp;
    }
    /**
     * Implementation of a {@link net.sf.ehcache.concurrent.CacheLockProvider} for the OffHeapStore.
     *
     * This implementation hands out WriteLocks in j.u.c order to ensure no deadlocks
     */
    class LockProvider implements CacheLockProvider {
        @Override
        public Sync getSyncForKey(Object key) {
            // The Sync wraps the whole segment's lock, so all keys that fall in one segment share
            // a single lock.
            return new ReadWriteLockSync(map.getLock(key));
        }

        @Override
        public void unlockWriteLockForAllKeys(Object... keys) {
            // Releases each segment's write lock once for every key mapped to it, matching the
            // reentrant holds taken when locking. For example, keys a and b in segment S and c in
            // T unlock S twice and T once. HashMap iteration order does not matter for releasing.
            for (Map.Entry<ReentrantReadWriteLock, AtomicInteger> entry : getSegmentsFor(keys).entrySet()) {
                while(entry.getValue().getAndDecrement() > 0) {
                    entry.getKey().writeLock().unlock();
                }
            }
        }

        @Override
        public Sync[] getAndWriteLockAllSyncForKeys(Object... keys) {
            // Counts keys per segment, then walks all segment locks in the fixed order and takes
            // each needed write lock once per key, so callers with overlapping keys always lock in
            // the same sequence. One Sync is returned per distinct segment, so the array can be
            // shorter than keys.
            Map<ReentrantReadWriteLock, AtomicInteger> segs = getSegmentsFor(keys);
            List<Sync> ordered = new ArrayList<Sync>();

            // This code is VERY sensitive to iteration order as it is hand crafting the j.u.c lock ordering
            for (ReentrantReadWriteLock s : map.getOrderedLocks()) {
                if (segs.containsKey(s)) {
                    AtomicInteger counter = segs.get(s);
                    // With a count of 2, the checks see 2 and then 1, so the lock is taken twice
                    // and the loop stops at 0.
                    while (counter.getAndDecrement() > 0) {
                        s.writeLock().lock();
                    }
                    ordered.add(new ReadWriteLockSync(s));
                }
            }

            return ordered.toArray(new Sync[ordered.size()]);
        }


        /**
         * Uses the same ordering, but each segment's first hold is a tryLock whose timeout applies
         * to that segment alone, not to the whole call. Extra holds use lock(), which does not
         * block because this thread already owns the write lock. On a timeout or interrupt, all
         * holds are released in reverse order, the interrupt flag is restored, and
         * TimeoutException is thrown.
         */
        public Sync[] getAndWriteLockAllSyncForKeys(long timeout, Object... keys) throws TimeoutException {
            Map<ReentrantReadWriteLock, AtomicInteger> segs = getSegmentsFor(keys);
            List<Lock> acquiredLocks = new ArrayList<Lock>();
            Lock unheldLock = null;
            List<Sync> ordered = new ArrayList<Sync>();

            // This code is VERY sensitive to iteration order as it is hand crafting the j.u.c lock ordering
            for (ReentrantReadWriteLock s : map.getOrderedLocks()) {
                if (segs.containsKey(s)) {
                    boolean lockHeld;
                    try {
                        Lock writeLock = s.writeLock();
                        lockHeld = writeLock.tryLock(timeout, TimeUnit.MILLISECONDS);
                        if (lockHeld) {
                            AtomicInteger counter = segs.get(s);
                            // The tryLock already covers one key. With a count of 2,
                            // decrementAndGet gives 1, so one more lock is taken, then 0 stops the
                            // loop. Each hold is recorded so that the rollback unlocks exactly as
                            // many times.
                            while (counter.decrementAndGet() > 0) {
                                writeLock.lock();
                                acquiredLocks.add(writeLock);
                            }
                            acquiredLocks.add(writeLock);
                        } else {
                            unheldLock = writeLock;
                        }
                    } catch (InterruptedException e) {
                        lockHeld = false;
                        unheldLock = s.writeLock();
                        Thread.currentThread().interrupt();
                    }

                    if (!lockHeld) {
                        for (int i = acquiredLocks.size() - 1; i >= 0; i--) {
                            acquiredLocks.get(i).unlock();
                        }
                        throw new TimeoutException("could not acquire all locks in " + timeout + " ms - did not get " + unheldLock);
                    }
                    ordered.add(new ReadWriteLockSync(s));
                }
            }

            return ordered.toArray(new Sync[ordered.size()]);
        }

        private Map<ReentrantReadWriteLock, AtomicInteger> getSegmentsFor(final Object... keys) {
            // Maps each distinct segment lock to the number of given keys that fall into it; a key
            // passed twice is counted twice.
            Map<ReentrantReadWriteLock, AtomicInteger> segs = new HashMap<ReentrantReadWriteLock, AtomicInteger>();
            for (Object k : keys) {
                ReentrantReadWriteLock key = map.getLock(k);
                if (segs.containsKey(key)) {
                    segs.get(key).getAndIncrement();
                } else {
                    segs.put(key, new AtomicInteger(1));
                }
            }
            return segs;
        }
    }

    @Override
    public ReadWriteLock getLock(Object key) {
        return this.map.getLock(key);
    }

    @Override
    public void readLock() {
        // Takes every segment's read lock in the ordered list, the same order used by per-key
        // multi-locking, so whole-store and per-key lockers cannot deadlock each other.
        for (ReentrantReadWriteLock l : map.getOrderedLocks()) {
            l.readLock().lock();
        }
    }

    @Override
    public void readUnlock() {
        for (ReentrantReadWriteLock l : map.getOrderedLocks()) {
            l.readLock().unlock();
        }
    }

    @Override
    public void writeLock() {
        for (ReentrantReadWriteLock l : map.getOrderedLocks()) {
            l.writeLock().lock();
        }
    }

    @Override
    public void writeUnlock() {
        // Releases in the same order as acquisition; the order does not matter for unlocking.
        for (ReentrantReadWriteLock l : map.getOrderedLocks()) {
            l.writeLock().unlock();
        }
    }

        @Override
    public Object getMBean() {
        // A new statistics manager is built over the map on each call.
        return new ConcurrentMapStatisticsManager(map);
    }

        @Override
        public void handleOversizeMappingException(Element e) {
          // The map tries to free space by shrinking the other segments; if none of them shrank,
          // the element cannot be stored and a CacheException is thrown.
          if (!map.handleOversizeMappingException(e.getKey())) {
            throw new CacheException("The element '" + e + "' is too large to be stored in this offheap store.");
          }
        }
        
        /**
         * Returns the exception instead of throwing it, so callers write "throw
         * handleNotSerializableException(...)" and the exit is visible at each call site.
         */
        private RuntimeException handleNotSerializableException(Element e) {
          return new CacheException("The element '" + e + "' is not serializable and" 
              + " cannot be put into the offheap cache " + cacheName);
        }
}
