// Stand-in for the off-heap engine library: a storage engine whose mappings outlive the process.
package com.terracottatech.offheapstore.disk.persistent;

import com.terracottatech.offheapstore.storage.StorageEngine;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public interface PersistentStorageEngine<K, V> extends StorageEngine<K, V> {

    /**
     * Returns once every queued write is in the file.
     */
    void flush() throws IOException;

    void persist(ObjectOutput output) throws IOException;

    void bootstrap(ObjectInput input) throws IOException;
}
