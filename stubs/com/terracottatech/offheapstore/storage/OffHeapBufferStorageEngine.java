// Stand-in for the off-heap engine library: keeps each mapping in a buffer from its page source.
package com.terracottatech.offheapstore.storage;

import com.terracottatech.offheapstore.paging.PageSource;
import com.terracottatech.offheapstore.storage.portability.Portability;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class OffHeapBufferStorageEngine<K, V> extends PortabilityBasedStorageEngine<K, V> {

    private final PageSource source;
    private final List<ByteBuffer> mappings = new ArrayList<ByteBuffer>();
    private final Deque<Integer> freeAddresses = new ArrayDeque<Integer>();
    private volatile long occupied;

    /**
     * Each mapping gets a buffer of its own rather than a place in a page, so the page size is not used.
     */
    public OffHeapBufferStorageEngine(PageSource source, int pageSize, Portability<? super K> keyPortability,
                                      Portability<? super V> valuePortability) {
        super(keyPortability, valuePortability);
        this.source = source;
    }

    @Override
    public long writeMapping(K key, V value) {
        ByteBuffer encoded = encode(key, value);
        ByteBuffer buffer = source.allocate(encoded.remaining());
        if (buffer == null) {
            return -1;
        }
        buffer.put(encoded).flip();
        occupied += buffer.capacity();
        Integer address = freeAddresses.poll();
        if (address == null) {
            mappings.add(buffer);
            return mappings.size() - 1;
        }
        mappings.set(address, buffer);
        return address;
    }

    @Override
    public void freeMapping(long address) {
        ByteBuffer buffer = mappings.set((int) address, null);
        freeAddresses.push((int) address);
        occupied -= buffer.capacity();
        source.free(buffer);
    }

    @Override
    protected ByteBuffer mapping(long address) {
        return mappings.get((int) address).duplicate();
    }

    @Override
    public long getOccupiedMemory() {
        return occupied;
    }

    @Override
    public void destroy() {
        for (ByteBuffer buffer : mappings) {
            if (buffer != null) {
                source.free(buffer);
            }
        }
        mappings.clear();
        freeAddresses.clear();
        occupied = 0;
    }
}
