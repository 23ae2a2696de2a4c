// Stand-in for the host cache framework's type of the same name: a store on the heap that drops
// its least recently used element beyond the cache's maxElementsInMemory.
package net.sf.ehcache.store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.writer.CacheWriterManager;

public class MemoryStore extends AbstractStore {

    private final Map<Object, Element> map;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private volatile Status status = Status.STATUS_ALIVE;

    private MemoryStore(final int maxElements) {
        map = new LinkedHashMap<Object, Element>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Element> eldest) {
                // The dropped element reaches no listener here, whereas Ehcache's memory store
                // tells the cache's listeners of each eviction.
                return size() > maxElements;
            }
        };
    }

    /**
     * @param diskStore the store behind this one; its callers here have none
     */
    public static MemoryStore create(Ehcache cache, Store diskStore) {
        return new MemoryStore(cache.getCacheConfiguration().getMaxElementsInMemory());
    }

    /**
     * Every operation holds the write lock, since even a read reorders the map.
     */
    private <R> R locked(Supplier<R> operation) {
        lock.writeLock().lock();
        try {
            return operation.get();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean put(Element element) {
        return locked(() -> map.put(element.getObjectKey(), element) == null);
    }

    @Override
    public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
        boolean result = put(element);
        if (writerManager != null) {
            writerManager.put(element);
        }
        return result;
    }

    @Override
    public Element get(Object key) {
        return locked(() -> map.get(key));
    }

    @Override
    public Element getQuiet(Object key) {
        // Unlike Ehcache's quiet read, this counts as a use: the access-ordered map moves the key
        // to most recently used, which changes which element is dropped next.
        return get(key);
    }

    @Override
    public List<?> getKeys() {
        return locked(() -> new ArrayList<Object>(map.keySet()));
    }

    @Override
    public Element remove(Object key) {
        return locked(() -> map.remove(key));
    }

    @Override
    public Element removeWithWriter(Object key, CacheWriterManager writerManager) {
        Element removed = remove(key);
        if (writerManager != null) {
            writerManager.remove(new CacheEntry(key, removed));
        }
        return removed;
    }

    @Override
    public void removeAll() {
        locked(() -> {
            map.clear();
            return null;
        });
    }

    @Override
    public Element putIfAbsent(Element element) {
        return locked(() -> map.putIfAbsent(element.getObjectKey(), element));
    }

    @Override
    public Element removeElement(Element element, ElementValueComparator comparator) {
        return locked(() -> comparator.equals(element, map.get(element.getObjectKey())) ? map.remove(element.getObjectKey()) : null);
    }

    @Override
    public boolean replace(Element old, Element element, ElementValueComparator comparator) {
        return locked(() -> {
            if (!comparator.equals(old, map.get(element.getObjectKey()))) {
                return false;
            }
            map.put(element.getObjectKey(), element);
            return true;
        });
    }

    @Override
    public Element replace(Element element) {
        return locked(() -> map.replace(element.getObjectKey(), element));
    }

    @Override
    public void dispose() {
        removeAll();
        status = Status.STATUS_SHUTDOWN;
    }

    @Override
    public int getSize() {
        return locked(() -> map.size());
    }

    @Override
    public int getInMemorySize() {
        return getSize();
    }

    @Override
    public int getOffHeapSize() {
        return 0;
    }

    @Override
    public int getOnDiskSize() {
        return 0;
    }

    @Override
    public int getTerracottaClusteredSize() {
        return 0;
    }

    /**
     * Measures each element by the bytes it serializes to.
     */
    @Override
    public long getInMemorySizeInBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            for (Object key : getKeys()) {
                out.writeObject(getQuiet(key));
                out.reset();
            }
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.size();
    }

    @Override
    public long getOffHeapSizeInBytes() {
        return 0;
    }

    @Override
    public long getOnDiskSizeInBytes() {
        return 0;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public boolean containsKey(Object key) {
        return locked(() -> map.containsKey(key));
    }

    @Override
    public boolean containsKeyOnDisk(Object key) {
        return false;
    }

    @Override
    public boolean containsKeyOffHeap(Object key) {
        return false;
    }

    @Override
    public boolean containsKeyInMemory(Object key) {
        return containsKey(key);
    }

    @Override
    public void expireElements() {
        // Expired elements are dropped without notice here, whereas Ehcache's memory store
        // notifies the expiry listeners of each one.
        locked(() -> map.values().removeIf(Element::isExpired));
    }

    @Override
    public void flush() {
        // nothing is buffered on the heap
    }

    @Override
    public boolean bufferFull() {
        return false;
    }

    @Override
    public Policy getInMemoryEvictionPolicy() {
        // This stub returns null, whereas Ehcache's memory store returns the policy it evicts by.
        return null;
    }

    @Override
    public void setInMemoryEvictionPolicy(Policy policy) {
        // least recently used is the only policy here
    }

    /**
     * This store has no lock provider: a tier in front of an authority uses the authority's.
     */
    @Override
    public Object getInternalContext() {
        return null;
    }

    @Override
    public ReadWriteLock getLock(Object key) {
        return lock;
    }

    @Override
    public void readLock() {
        lock.readLock().lock();
    }

    @Override
    public void readUnlock() {
        lock.readLock().unlock();
    }

    @Override
    public void writeLock() {
        lock.writeLock().lock();
    }

    @Override
    public void writeUnlock() {
        lock.writeLock().unlock();
    }

    /**
     * This store registers no MBean.
     */
    @Override
    public Object getMBean() {
        return null;
    }
}
