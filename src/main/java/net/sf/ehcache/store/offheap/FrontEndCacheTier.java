/*
 * Presents two stores as one. A read looks in the cache tier and, on a miss, copies the
 * authority's element into it. Every keyed write or removal runs on the authority under that key's
 * write lock and then evicts the cache tier's copy. Element counts, keys, status, locks and
 * management objects come from the authority alone, while per-location sizes and containment
 * checks ask both tiers. Puts and replaces pass through the overridable store hook, so a subclass
 * can wrap them; removals call write directly.
 */
package net.sf.ehcache.store.offheap;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.function.Supplier;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.store.AbstractStore;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * A faster cache tier in front of an authority that holds every element. Reads fill the cache tier
 * from the authority; writes go to the authority and drop the cache tier's copy. Each holds the
 * authority's lock for its key, so a read can't put back a copy that a write has just replaced.
 */
public abstract class FrontEndCacheTier<T extends Store, U extends Store> extends AbstractStore {

    /**
     * Holds copies taken from the authority; only get fills it, and each keyed write drops the key
     * from it.
     */
    protected final T cache;
    /**
     * Every keyed write lands here first, and its per-key ReadWriteLock guards both tiers for that
     * key.
     */
    protected final U authority;

    public FrontEndCacheTier(T cache, U authority) {
        this.cache = cache;
        this.authority = authority;
    }

    /**
     * Unlocks in finally, so an exception from the operation still releases the lock and reaches
     * the caller.
     */
    private <R> R locked(Lock lock, Supplier<R> operation) {
        lock.lock();
        try {
            return operation.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The cache copy is removed in finally while the write lock is still held, so it goes whether
     * the authority write returns or throws. A get for the same key needs the read lock, so it
     * cannot refill the cache tier between the authority change and the removal.
     */
    private <R> R write(Object key, Supplier<R> operation) {
        return locked(authority.getLock(key).writeLock(), () -> {
            try {
                return operation.get();
            } finally {
                cache.remove(key);
            }
        });
    }

    /**
     * Writes an element to the authority.
     *
     * @return what the write returns, or null where a subclass does not keep the element
     */
    protected <R> R store(Element element, Supplier<R> operation) {
        // Only writes that carry an element pass here, so an override wraps puts and replaces but
        // not removals.
        return write(element.getObjectKey(), operation);
    }

    @Override
    public Element get(Object key) {
        // On a cache-tier hit the authority is not read at all. On a miss, a found element is put
        // into the cache tier before returning, and a null from the authority leaves the cache
        // tier unchanged.
        return locked(authority.getLock(key).readLock(), () -> {
            Element element = cache.get(key);
            if (element == null) {
                element = authority.get(key);
                if (element != null) {
                    cache.put(element);
                }
            }
            return element;
        });
    }

    @Override
    public Element getQuiet(Object key) {
        // Same path as get, so a quiet read also fills the cache tier.
        return get(key);
    }

    @Override
    public boolean put(Element element) throws CacheException {
        // Boolean.TRUE.equals turns the null that a subclass's store may return into false instead
        // of failing to unbox it.
        return Boolean.TRUE.equals(store(element, () -> authority.put(element)));
    }

    @Override
    public boolean putWithWriter(Element element, CacheWriterManager writerManager) throws CacheException {
        return Boolean.TRUE.equals(store(element, () -> authority.putWithWriter(element, writerManager)));
    }

    @Override
    public Element putIfAbsent(Element element) throws NullPointerException {
        return store(element, () -> authority.putIfAbsent(element));
    }

    @Override
    public boolean replace(Element old, Element element, ElementValueComparator comparator) throws NullPointerException,
            IllegalArgumentException {
        return Boolean.TRUE.equals(store(element, () -> authority.replace(old, element, comparator)));
    }

    @Override
    public Element replace(Element element) throws NullPointerException {
        return store(element, () -> authority.replace(element));
    }

    @Override
    public Element remove(Object key) {
        return write(key, () -> authority.remove(key));
    }

    @Override
    public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
        return write(key, () -> authority.removeWithWriter(key, writerManager));
    }

    @Override
    public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
        return write(element.getObjectKey(), () -> authority.removeElement(element, comparator));
    }

    @Override
    public void removeAll() throws CacheException {
        authority.removeAll();
        cache.removeAll();
    }

    @Override
    public List<?> getKeys() {
        return authority.getKeys();
    }

    @Override
    public void dispose() {
        cache.dispose();
        authority.dispose();
    }

    @Override
    public int getSize() {
        // Counts the authority only: an element in the cache tier is a copy of one the authority
        // holds, so adding both would count it twice.
        return authority.getSize();
    }

    @Override
    public int getInMemorySize() {
        // Per-location figures add the tiers, so an element cached on heap and also held off-heap
        // by the authority counts once in each location's figure.
        return cache.getInMemorySize() + authority.getInMemorySize();
    }

    @Override
    public int getOffHeapSize() {
        return cache.getOffHeapSize() + authority.getOffHeapSize();
    }

    @Override
    public int getOnDiskSize() {
        return cache.getOnDiskSize() + authority.getOnDiskSize();
    }

    @Override
    public int getTerracottaClusteredSize() {
        return authority.getTerracottaClusteredSize();
    }

    @Override
    public long getInMemorySizeInBytes() {
        return cache.getInMemorySizeInBytes() + authority.getInMemorySizeInBytes();
    }

    @Override
    public long getOffHeapSizeInBytes() {
        return cache.getOffHeapSizeInBytes() + authority.getOffHeapSizeInBytes();
    }

    @Override
    public long getOnDiskSizeInBytes() {
        return cache.getOnDiskSizeInBytes() + authority.getOnDiskSizeInBytes();
    }

    @Override
    public Status getStatus() {
        return authority.getStatus();
    }

    @Override
    public boolean containsKey(Object key) {
        // Asks only the authority, unlike the per-location checks below, which accept either tier.
        return authority.containsKey(key);
    }

    @Override
    public boolean containsKeyOnDisk(Object key) {
        return cache.containsKeyOnDisk(key) || authority.containsKeyOnDisk(key);
    }

    @Override
    public boolean containsKeyOffHeap(Object key) {
        return cache.containsKeyOffHeap(key) || authority.containsKeyOffHeap(key);
    }

    @Override
    public boolean containsKeyInMemory(Object key) {
        return cache.containsKeyInMemory(key) || authority.containsKeyInMemory(key);
    }

    /**
     * The authority expires its elements and tells the listeners; the expired copies left in the
     * cache tier are dropped quietly.
     */
    @Override
    public void expireElements() {
        authority.expireElements();
        // Walks the cache tier's own keys and removes from it directly rather than through this
        // store's remove, so the authority is not written again; the null check skips keys gone
        // since getKeys.
        for (Object key : cache.getKeys()) {
            Element element = cache.getQuiet(key);
            if (element != null && element.isExpired()) {
                cache.remove(key);
            }
        }
    }

    @Override
    public void flush() throws IOException {
        cache.flush();
        authority.flush();
    }

    @Override
    public boolean bufferFull() {
        return authority.bufferFull();
    }

    @Override
    public Policy getInMemoryEvictionPolicy() {
        return cache.getInMemoryEvictionPolicy();
    }

    @Override
    public void setInMemoryEvictionPolicy(Policy policy) {
        cache.setInMemoryEvictionPolicy(policy);
    }

    @Override
    public Object getInternalContext() {
        return authority.getInternalContext();
    }

    @Override
    public ReadWriteLock getLock(Object key) {
        // Callers that lock through this store share the same locks that get and the writes take.
        return authority.getLock(key);
    }

    @Override
    public void readLock() {
        authority.readLock();
    }

    @Override
    public void readUnlock() {
        authority.readUnlock();
    }

    @Override
    public void writeLock() {
        authority.writeLock();
    }

    @Override
    public void writeUnlock() {
        authority.writeUnlock();
    }

    @Override
    public Object getMBean() {
        return authority.getMBean();
    }
}
