// Stand-in for the off-heap engine library.
package com.terracottatech.offheapstore.storage;

public interface StorageEngineFactory<K, V> {

    StorageEngine<K, V> newInstance();
}
