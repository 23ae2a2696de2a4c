// Stand-in for the off-heap engine library: a clock segment over a persistent storage engine,
// whose table can be written out and read back.
package com.terracottatech.offheapstore.disk.persistent;

import com.terracottatech.offheapstore.ReadWriteLockedOffHeapClockCache;
import com.terracottatech.offheapstore.disk.paging.MappedPageSource;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.locks.Lock;

public class PersistentReadWriteLockedOffHeapClockCache<K, V> extends ReadWriteLockedOffHeapClockCache<K, V> {

    private final MappedPageSource source;
    private final PersistentStorageEngine<? super K, ? super V> storageEngine;

    /**
     * @param bootstrap true for a new segment, false for one that {@link #bootstrap} fills; both start empty
     */
    public PersistentReadWriteLockedOffHeapClockCache(MappedPageSource source, PersistentStorageEngine<? super K, ? super V> storageEngine,
                                                      int tableSize, boolean bootstrap) {
        super(null, storageEngine, tableSize);
        this.source = source;
        this.storageEngine = storageEngine;
    }

    public void flush() throws IOException {
        storageEngine.flush();
    }

    public void close() throws IOException {
        flush();
        source.close();
    }

    public void persist(ObjectOutput output) throws IOException {
        Lock lock = getLock().readLock();
        lock.lock();
        try {
            storageEngine.persist(output);
            output.writeInt(size());
            for (int i = 0; i < addresses.length; i++) {
                if (addresses[i] >= 0) {
                    output.writeInt(hashes[i]);
                    output.writeLong(addresses[i]);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void bootstrap(ObjectInput input) throws IOException {
        Lock lock = getWriteLock();
        lock.lock();
        try {
            storageEngine.bootstrap(input);
            for (int n = input.readInt(); n > 0; n--) {
                insert(input.readInt(), input.readLong());
            }
        } finally {
            lock.unlock();
        }
    }
}
