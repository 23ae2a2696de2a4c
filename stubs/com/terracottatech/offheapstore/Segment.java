// Stand-in for the off-heap engine library: one segment of a concurrent map.
package com.terracottatech.offheapstore;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public interface Segment<K, V> {

    V get(Object key);

    V put(K key, V value);

    V putIfAbsent(K key, V value);

    V replace(K key, V value);

    V remove(Object key);

    boolean remove(Object key, Object value);

    boolean containsKey(Object key);

    int size();

    void clear();

    /**
     * @return the keys mapped when called
     */
    List<K> keys();

    long getOccupiedMemory();

    void destroy();

    ReentrantReadWriteLock getLock();

    Lock getWriteLock();

    /**
     * Evicts a mapping to free space.
     *
     * @return true if one was evicted
     */
    boolean shrink();
}
