// Stand-in for the off-heap engine library.
package com.terracottatech.offheapstore.disk.persistent;

public interface PersistentStorageEngineFactory<K, V> {

    PersistentStorageEngine<K, V> newInstance();
}
