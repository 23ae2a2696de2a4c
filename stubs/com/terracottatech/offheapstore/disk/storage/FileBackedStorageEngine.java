// Stand-in for the off-heap engine library: appends mappings to the data file behind a write
// queue that the writer it is given serves, reading a mapping still queued from the queue.
package com.terracottatech.offheapstore.disk.storage;

import com.terracottatech.offheapstore.disk.paging.MappedPageSource;
import com.terracottatech.offheapstore.disk.persistent.PersistentStorageEngine;
import com.terracottatech.offheapstore.storage.PortabilityBasedStorageEngine;
import com.terracottatech.offheapstore.storage.portability.Portability;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

public class FileBackedStorageEngine<K, V> extends PortabilityBasedStorageEngine<K, V> implements PersistentStorageEngine<K, V> {

    private final MappedPageSource source;
    private final ExecutorService writer;
    private final Map<Long, ByteBuffer> queued = new ConcurrentHashMap<Long, ByteBuffer>();
    private volatile long occupied;

    /**
     * @param writer a single thread, so that writes reach the file in the order they were queued
     */
    public FileBackedStorageEngine(MappedPageSource source, ExecutorService writer, Portability<? super K> keyPortability,
                                   Portability<? super V> valuePortability) {
        super(keyPortability, valuePortability);
        this.source = source;
        this.writer = writer;
    }

    @Override
    public long writeMapping(K key, V value) {
        ByteBuffer encoded = encode(key, value);
        long address = source.allocate(encoded.remaining());
        queued.put(address, encoded);
        occupied += encoded.remaining();
        writer.execute(() -> {
            ByteBuffer mapping = queued.get(address);
            if (mapping != null) {
                try {
                    source.write(mapping.duplicate(), address);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                queued.remove(address);
            }
        });
        return address;
    }

    @Override
    public void freeMapping(long address) {
        occupied -= mapping(address).getInt(0);
        queued.remove(address);
    }

    @Override
    protected ByteBuffer mapping(long address) {
        ByteBuffer mapping = queued.get(address);
        if (mapping != null) {
            return mapping.duplicate();
        }
        try {
            return source.read(address, source.read(address, 4).getInt(0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getQueueSize() {
        return queued.size();
    }

    @Override
    public void flush() throws IOException {
        try {
            writer.submit(() -> { }).get();
        } catch (InterruptedException e) {
            throw new IOException(e);
        } catch (ExecutionException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void persist(ObjectOutput output) throws IOException {
        output.writeLong(occupied);
    }

    @Override
    public void bootstrap(ObjectInput input) throws IOException {
        occupied = input.readLong();
    }

    @Override
    public long getOccupiedMemory() {
        return occupied;
    }

    @Override
    public void destroy() {
        queued.clear();
        occupied = 0;
    }
}
