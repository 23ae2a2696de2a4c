// Stand-in for the off-heap engine library: a concurrent map over segments, each key held by one.
package com.terracottatech.offheapstore.concurrent;

import com.terracottatech.offheapstore.Segment;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractConcurrentOffHeapMap<K, V> extends AbstractMap<K, V> {

    protected final Segment<K, V>[] segments;

    /**
     * @param tableAllocationsSteal nothing here shows what it would change, so it is not used
     */
    @SuppressWarnings("unchecked")
    public AbstractConcurrentOffHeapMap(SegmentFactory<K, V> segmentFactory, int concurrency, boolean tableAllocationsSteal) {
        segments = new Segment[concurrency];
        for (int i = 0; i < concurrency; i++) {
            segments[i] = segmentFactory.newInstance();
        }
    }

    protected Segment<K, V> segmentFor(Object key) {
        return segments[((key.hashCode() * 0x9E3779B9) >>> 1) % segments.length];
    }

    @Override
    public V get(Object key) {
        return segmentFor(key).get(key);
    }

    @Override
    public V put(K key, V value) {
        return segmentFor(key).put(key, value);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        return segmentFor(key).putIfAbsent(key, value);
    }

    @Override
    public V replace(K key, V value) {
        return segmentFor(key).replace(key, value);
    }

    @Override
    public V remove(Object key) {
        return segmentFor(key).remove(key);
    }

    @Override
    public boolean remove(Object key, Object value) {
        return segmentFor(key).remove(key, value);
    }

    @Override
    public boolean containsKey(Object key) {
        return segmentFor(key).containsKey(key);
    }

    @Override
    public int size() {
        return (int) getSize();
    }

    public long getSize() {
        long size = 0;
        for (Segment<K, V> segment : segments) {
            size += segment.size();
        }
        return size;
    }

    public long getOccupiedMemory() {
        long occupied = 0;
        for (Segment<K, V> segment : segments) {
            occupied += segment.getOccupiedMemory();
        }
        return occupied;
    }

    public int getSegmentCount() {
        return segments.length;
    }

    @Override
    public void clear() {
        for (Segment<K, V> segment : segments) {
            segment.clear();
        }
    }

    public void destroy() {
        for (Segment<K, V> segment : segments) {
            segment.destroy();
        }
    }

    /**
     * A view of the keys: each iteration goes over the keys mapped when it starts.
     */
    @Override
    public Set<K> keySet() {
        return new AbstractSet<K>() {
            @Override
            public Iterator<K> iterator() {
                List<K> keys = new ArrayList<K>();
                for (Segment<K, V> segment : segments) {
                    keys.addAll(segment.keys());
                }
                return Collections.unmodifiableList(keys).iterator();
            }

            @Override
            public int size() {
                return AbstractConcurrentOffHeapMap.this.size();
            }
        };
    }

    /**
     * A copy of the mappings, made when called.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        Map<K, V> copy = new HashMap<K, V>();
        for (K key : keySet()) {
            V value = get(key);
            if (value != null) {
                copy.put(key, value);
            }
        }
        return copy.entrySet();
    }
}
