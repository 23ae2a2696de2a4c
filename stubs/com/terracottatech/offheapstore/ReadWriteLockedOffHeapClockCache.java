// Stand-in for the off-heap engine library: a map segment whose storage engine holds the mappings,
// found through a table on the heap, evicting by clock when the engine has no room.
package com.terracottatech.offheapstore;

import com.terracottatech.offheapstore.exceptions.OversizeMappingException;
import com.terracottatech.offheapstore.paging.PageSource;
import com.terracottatech.offheapstore.storage.StorageEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

public class ReadWriteLockedOffHeapClockCache<K, V> implements Segment<K, V> {

    private static final long EMPTY = -1;
    private static final long REMOVED = -2;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final StorageEngine<? super K, ? super V> storageEngine;
    /** Each slot holds the engine's address of a mapping, or EMPTY, or REMOVED where one was. */
    protected long[] addresses;
    protected int[] hashes;
    private boolean[] accessed;
    private int size;
    private int used;
    private int hand;

    /**
     * @param tableSource where the table would be allocated; the table lives on the heap here, so it is not used
     */
    public ReadWriteLockedOffHeapClockCache(PageSource tableSource, StorageEngine<? super K, ? super V> storageEngine, int tableSize) {
        this.storageEngine = storageEngine;
        resize(Integer.highestOneBit(Math.max(tableSize, 2) * 2 - 1));
    }

    private void resize(int length) {
        long[] oldAddresses = addresses;
        int[] oldHashes = hashes;
        boolean[] oldAccessed = accessed;
        addresses = new long[length];
        Arrays.fill(addresses, EMPTY);
        hashes = new int[length];
        accessed = new boolean[length];
        used = size;
        hand = 0;
        for (int i = 0; oldAddresses != null && i < oldAddresses.length; i++) {
            if (oldAddresses[i] >= 0) {
                int j = freeSlot(oldHashes[i]);
                addresses[j] = oldAddresses[i];
                hashes[j] = oldHashes[i];
                accessed[j] = oldAccessed[i];
            }
        }
    }

    private int freeSlot(int hash) {
        int i = hash & (addresses.length - 1);
        while (addresses[i] >= 0) {
            i = (i + 1) & (addresses.length - 1);
        }
        return i;
    }

    private static int hash(Object key) {
        int h = key.hashCode();
        return h ^ (h >>> 16);
    }

    private int find(Object key, int hash) {
        for (int i = hash & (addresses.length - 1); addresses[i] != EMPTY; i = (i + 1) & (addresses.length - 1)) {
            if (addresses[i] >= 0 && hashes[i] == hash && key.equals(storageEngine.readKey(addresses[i]))) {
                return i;
            }
        }
        return -1;
    }

    private static <R> R locked(Lock lock, Supplier<R> operation) {
        lock.lock();
        try {
            return operation.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Puts an engine's mapping in a free slot, growing the table so that at least half stays empty.
     */
    protected void insert(int hash, long address) {
        if (used >= addresses.length / 2) {
            resize(size >= addresses.length / 4 ? addresses.length * 2 : addresses.length);
        }
        int i = freeSlot(hash);
        if (addresses[i] == EMPTY) {
            used++;
        }
        addresses[i] = address;
        hashes[i] = hash;
        accessed[i] = false;
        size++;
        added(i);
    }

    private void removeAt(int index) {
        storageEngine.freeMapping(addresses[index]);
        addresses[index] = REMOVED;
        size--;
        removed(index);
    }

    protected void added(int position) {
        // a hook for subclasses
    }

    protected void removed(int position) {
        // a hook for subclasses
    }

    /**
     * @param shrink whether the mapping goes to make room; it is removed the same way either way
     */
    public void evict(int index, boolean shrink) {
        removeAt(index);
    }

    @SuppressWarnings("unchecked")
    protected V getAtTableOffset(int index) {
        return (V) storageEngine.readValue(addresses[index]);
    }

    /**
     * Evicts the first mapping the clock hand finds unread since it last passed, never the one at
     * the given position.
     *
     * @param failure what could not be stored, or null where the eviction is for capacity
     * @throws OversizeMappingException when something could not be stored and there is nothing to evict
     */
    protected void storageEngineFailure(int position, Object failure) {
        if (!evictOne(position) && failure != null) {
            throw new OversizeMappingException("Storage engine failed to store: " + failure);
        }
    }

    private boolean evictOne(int position) {
        for (int n = 0; n < 2 * addresses.length; n++) {
            int i = hand;
            hand = (hand + 1) & (addresses.length - 1);
            if (i != position && addresses[i] >= 0) {
                if (!accessed[i]) {
                    evict(i, false);
                    return true;
                }
                accessed[i] = false;
            }
        }
        return false;
    }

    @Override
    public V get(Object key) {
        return locked(lock.readLock(), () -> {
            int i = find(key, hash(key));
            if (i < 0) {
                return null;
            }
            accessed[i] = true;
            return getAtTableOffset(i);
        });
    }

    @Override
    public V put(K key, V value) {
        return locked(getWriteLock(), () -> {
            int hash = hash(key);
            int i = find(key, hash);
            long address;
            while ((address = storageEngine.writeMapping(key, value)) < 0) {
                storageEngineFailure(i, key);
            }
            if (i < 0) {
                insert(hash, address);
                return null;
            }
            V old = getAtTableOffset(i);
            storageEngine.freeMapping(addresses[i]);
            addresses[i] = address;
            return old;
        });
    }

    @Override
    public V putIfAbsent(K key, V value) {
        return locked(getWriteLock(), () -> {
            V old = get(key);
            return old == null ? put(key, value) : old;
        });
    }

    @Override
    public V replace(K key, V value) {
        return locked(getWriteLock(), () -> containsKey(key) ? put(key, value) : null);
    }

    @Override
    public V remove(Object key) {
        return locked(getWriteLock(), () -> {
            int i = find(key, hash(key));
            if (i < 0) {
                return null;
            }
            V old = getAtTableOffset(i);
            removeAt(i);
            return old;
        });
    }

    @Override
    public boolean remove(Object key, Object value) {
        return locked(getWriteLock(), () -> value.equals(get(key)) && remove(key) != null);
    }

    @Override
    public boolean containsKey(Object key) {
        return locked(lock.readLock(), () -> find(key, hash(key)) >= 0);
    }

    @Override
    public int size() {
        return locked(lock.readLock(), () -> size);
    }

    @Override
    public void clear() {
        locked(getWriteLock(), () -> {
            for (int i = 0; i < addresses.length; i++) {
                if (addresses[i] >= 0) {
                    removeAt(i);
                }
            }
            resize(addresses.length);
            return null;
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<K> keys() {
        return locked(lock.readLock(), () -> {
            List<K> keys = new ArrayList<K>(size);
            for (long address : addresses) {
                if (address >= 0) {
                    keys.add((K) storageEngine.readKey(address));
                }
            }
            return keys;
        });
    }

    @Override
    public long getOccupiedMemory() {
        return storageEngine.getOccupiedMemory();
    }

    @Override
    public void destroy() {
        locked(getWriteLock(), () -> {
            storageEngine.destroy();
            size = 0;
            resize(addresses.length);
            return null;
        });
    }

    @Override
    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    @Override
    public Lock getWriteLock() {
        return lock.writeLock();
    }

    @Override
    public boolean shrink() {
        return locked(getWriteLock(), () -> evictOne(-1));
    }
}
