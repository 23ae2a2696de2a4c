/*
 * Creates the segments of a persistent, concurrent off-heap clock cache. Each segment gets its own
 * storage engine from the supplied factory but shares one table page source, initial table size
 * and bootstrap flag. When a positive capacity is given, all segments made by one factory share a
 * single entry counter and capacity, so an add to any segment can start eviction once the total
 * passes that limit. Segments report evictions and expiries to the registered listeners before the
 * entry leaves, and they add compare-based remove and replace operations done under the segment's
 * write lock.
 */
package net.sf.ehcache.store.offheap.factories;

import com.terracottatech.offheapstore.concurrent.SegmentFactory;
import com.terracottatech.offheapstore.disk.paging.MappedPageSource;
import com.terracottatech.offheapstore.disk.persistent.PersistentReadWriteLockedOffHeapClockCache;
import com.terracottatech.offheapstore.disk.persistent.PersistentStorageEngine;
import com.terracottatech.offheapstore.disk.persistent.PersistentStorageEngineFactory;
import com.terracottatech.offheapstore.exceptions.OversizeMappingException;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.ElementValueComparator;

public class EhcachePersistentSegmentFactory implements SegmentFactory<Serializable, Element> {

    private final RegisteredEventListeners evictionListener;
    private final PersistentStorageEngineFactory<? super Serializable, ? super Element> storageEngineFactory;
    private final MappedPageSource tableSource;
    private final int tableSize;
    private final boolean bootstrap;
    /**
     * Entry count shared by every bounded segment this factory creates; segments built without a
     * capacity each get their own counter instead.
     */
    private final AtomicLong size = new AtomicLong();
    private final long capacity;

    /**
     * SegmentFactory producing EhcachePersistentSegment instances
     * @param evictionListener listeners notified of evictions and expiries
     * @param source page source for the segment tables
     * @param storageEngineFactory factory producing the segments' storage engines
     * @param initialTableSize initial table size
     * @param capacity shared capacity across all segments; zero or less means unbounded
     * @param bootstrap passed through to each segment
     */
    public EhcachePersistentSegmentFactory(RegisteredEventListeners evictionListener,
                                           MappedPageSource source,
                                           PersistentStorageEngineFactory<? super Serializable, ? super Element> storageEngineFactory,
                                           int initialTableSize,
                                           long capacity,
                                           boolean bootstrap) {
        this.evictionListener = evictionListener;
        this.storageEngineFactory = storageEngineFactory;
        this.tableSource = source;
        this.tableSize = initialTableSize;
        this.bootstrap = bootstrap;
        this.capacity = capacity;
    }

    @Override
    public EhcachePersistentSegment newInstance() {
        PersistentStorageEngine<? super Serializable, ? super Element> storageEngine = storageEngineFactory.newInstance();
        try {
            // A zero or negative capacity selects the unbounded constructor, which gives the
            // segment a private counter and a capacity of Long.MAX_VALUE.
            if (capacity > 0) {
                return new EhcachePersistentSegment(evictionListener, tableSource, storageEngine, tableSize, size, capacity, bootstrap);
            } else {
                return new EhcachePersistentSegment(evictionListener, tableSource, storageEngine, tableSize, bootstrap);
            }
        } catch (RuntimeException e) {
            // If the segment cannot be built, the engine made for it is destroyed before the
            // exception is rethrown, since no segment holds a reference to it.
            storageEngine.destroy();
            throw e;
        }
    }

    /**
     * {@link PersistentReadWriteLockedOffHeapClockCache} implementation
     */
    public static class EhcachePersistentSegment extends PersistentReadWriteLockedOffHeapClockCache<Serializable, Element> {

        private final RegisteredEventListeners evictionListener;
        /**
         * Incremented in added and decremented in removed. For bounded segments this counter is
         * shared, so it tracks the total across all of them.
         */
        private final AtomicLong globalSize;
        private final long globalCapacity;

        EhcachePersistentSegment(RegisteredEventListeners evictionListener,
                           MappedPageSource source,
                           PersistentStorageEngine<? super Serializable, ? super Element> storageEngine,
                           int tableSize,
                           AtomicLong size,
                           long capacity,
                           boolean bootstrap) {
            super(source, storageEngine, tableSize, bootstrap);
            this.evictionListener = evictionListener;
            this.globalSize = size;
            this.globalCapacity = capacity;
        }

        EhcachePersistentSegment(RegisteredEventListeners evictionListener,
                                 MappedPageSource source,
                                 PersistentStorageEngine<? super Serializable, ? super Element> storageEngine,
                                 int tableSize,
                                 boolean bootstrap) {
            // With Long.MAX_VALUE as the capacity, currentSize minus capacity stays negative for
            // any reachable size, so added never enters its eviction loop.
            this(evictionListener, source, storageEngine, tableSize, new AtomicLong(), Long.MAX_VALUE, bootstrap);
        }

        @Override
        protected void added(int position) {
            super.added(position);
            // The total across all sharing segments decides the number of calls. Example: with
            // capacity 100, a total of 101 gives min(1, 2) = 1 call, 105 gives 2, and 50 gives
            // -50, so the loop is skipped. Each add makes at most two calls.
            long currentSize = globalSize.incrementAndGet();
            long evict = Math.min(currentSize - globalCapacity, 2);
            for (long i = 0; i < evict; i++) {
                try {
                    // Calls the inherited storage-failure handling for the slot just added, with
                    // no mapping attached. An OversizeMappingException is not expected on this
                    // path and becomes an AssertionError.
                    storageEngineFailure(position, null);
                } catch (OversizeMappingException e) {
                    throw new AssertionError(e);
                }
            }
        }

        @Override
        protected void removed(int position) {
            super.removed(position);
            // Keeps the shared total in step with removals, so capacity checks in other segments
            // see the freed space.
            globalSize.decrementAndGet();
        }

        @Override
        public void evict(int index, boolean shrink) {
            try {
                // The element is read only when listeners exist, and before super.evict removes
                // it. An element past its expiry is reported as expired rather than evicted.
                if (evictionListener.hasCacheEventListeners()) {
                    Element e = getAtTableOffset(index);
                    if (e.isExpired()) {
                        evictionListener.notifyElementExpiry(e, false);
                    } else {
                        evictionListener.notifyElementEvicted(e, false);
                    }
                }
            } finally {
                // Placed in finally so the slot is still evicted if reading the element or a
                // listener throws.
                super.evict(index, shrink);
            }
        }

        public boolean remove(Object key, Element value, ElementValueComparator comparator) {
            // Holding the write lock makes the read, the comparison and the removal one step with
            // respect to other writers on this segment.
            Lock lock = getWriteLock();
            lock.lock();
            try {
                // A null key fails fast, while a null expected value simply reports that nothing
                // was removed.
                if (key == null) {
                    throw new NullPointerException();
                } else if (value == null) {
                    return false;
                } else {
                    Element existing = super.get(key);
                    // The comparator decides equality, so matching is not tied to Element.equals.
                    // When the key is absent, existing is null and the comparator decides the
                    // outcome.
                    if (!comparator.equals(value, existing)) {
                        return false;
                    } else {
                        super.remove(key);
                        return true;
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        public boolean replace(Serializable key, Element oldValue, Element newValue, ElementValueComparator comparator) {
            Lock lock = getWriteLock();
            lock.lock();
            try {
                // Unlike remove, this method makes no null checks; the key and both elements go
                // straight to get, the comparator and put.
                Element existing = super.get(key);
                if (!comparator.equals(oldValue, existing)) {
                    return false;
                } else {
                    // Replaces the value only when the comparator matches the current one, and the
                    // put happens under the same write lock as the read.
                    super.put(key, newValue);
                    return true;
                }
            } finally {
                lock.unlock();
            }
        }
    }
}
