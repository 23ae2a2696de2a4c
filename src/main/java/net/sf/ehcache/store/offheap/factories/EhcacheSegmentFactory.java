/*
 * Supplies the segments of a concurrent off-heap map. Each segment shares the table page source,
 * the starting table size and one listener set, and takes its own storage engine from the engine
 * factory. A segment reports each evicted element to the listeners as expired or evicted,
 * according to the element's own state. It also adds compare-then-act remove and replace, which
 * hold the segment's write lock across the read and the change.
 */
package net.sf.ehcache.store.offheap.factories;

import com.terracottatech.offheapstore.ReadWriteLockedOffHeapClockCache;
import com.terracottatech.offheapstore.concurrent.SegmentFactory;
import com.terracottatech.offheapstore.paging.PageSource;
import com.terracottatech.offheapstore.storage.StorageEngine;
import com.terracottatech.offheapstore.storage.StorageEngineFactory;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.ElementValueComparator;

/**
 * Builds the off-heap segments. Unlike the persistent segments they count no capacity: the size of
 * the off-heap area bounds them.
 */
public class EhcacheSegmentFactory implements SegmentFactory<Serializable, Element> {

    /**
     * Receives both expiry and eviction notices from every segment.
     */
    private final RegisteredEventListeners evictionListener;
    private final PageSource tableSource;
    private final StorageEngineFactory<Serializable, ? super Element> storageEngineFactory;
    private final int tableSize;

    public EhcacheSegmentFactory(RegisteredEventListeners evictionListener,
                                 PageSource source,
                                 StorageEngineFactory<Serializable, ? super Element> storageEngineFactory,
                                 int initialTableSize) {
        this.evictionListener = evictionListener;
        this.tableSource = source;
        this.storageEngineFactory = storageEngineFactory;
        this.tableSize = initialTableSize;
    }

    @Override
    public EhcacheSegment newInstance() {
        // The engine factory is asked once per segment, while the table page source is passed to
        // every segment alike.
        return new EhcacheSegment(evictionListener, tableSource, storageEngineFactory.newInstance(), tableSize);
    }

    /**
     * {@link ReadWriteLockedOffHeapClockCache} implementation
     */
    public static class EhcacheSegment extends ReadWriteLockedOffHeapClockCache<Serializable, Element> {

        private final RegisteredEventListeners evictionListener;

        EhcacheSegment(RegisteredEventListeners evictionListener,
                       PageSource source,
                       StorageEngine<? super Serializable, ? super Element> storageEngine,
                       int tableSize) {
            super(source, storageEngine, tableSize);
            this.evictionListener = evictionListener;
        }

        /**
         * Tells the listeners of an expired element's expiry and of any other's eviction.
         */
        @Override
        public void evict(int index, boolean shrink) {
            try {
                // Reads the element at the slot only when someone listens, so a store without
                // listeners skips reading it.
                if (evictionListener.hasCacheEventListeners()) {
                    Element e = getAtTableOffset(index);
                    if (e.isExpired()) {
                        evictionListener.notifyElementExpiry(e, false);
                    } else {
                        evictionListener.notifyElementEvicted(e, false);
                    }
                }
            } finally {
                // In finally, so the slot is evicted even when a listener throws; the element was
                // already read above.
                super.evict(index, shrink);
            }
        }

        /**
         * Checks and removes under one write lock. A null value always returns false.
         */
        public boolean remove(Object key, Element value, ElementValueComparator comparator) {
            Lock lock = getWriteLock();
            lock.lock();
            try {
                // The null check comes first, so the comparator is never called with a null value.
                // get runs under the write lock already held, so no writer can change the mapping
                // between the comparison and the removal.
                if (value == null || !comparator.equals(value, get(key))) {
                    return false;
                }
                // This is the single-argument map removal, not this method.
                remove(key);
                return true;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Checks and puts under one write lock.
         */
        public boolean replace(Serializable key, Element oldValue, Element newValue, ElementValueComparator comparator) {
            Lock lock = getWriteLock();
            lock.lock();
            try {
                // Unlike the conditional remove there is no null check: the comparator alone
                // decides, including when the key is absent and get returns null.
                if (!comparator.equals(oldValue, get(key))) {
                    return false;
                }
                put(key, newValue);
                return true;
            } finally {
                lock.unlock();
            }
        }
    }
}
