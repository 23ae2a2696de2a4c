// Stand-in for the off-heap engine library: holds the encoded mappings of a segment.
package com.terracottatech.offheapstore.storage;

public interface StorageEngine<K, V> {

    /**
     * @return the address of the stored mapping, or a negative number when there is no room for it
     */
    long writeMapping(K key, V value);

    void freeMapping(long address);

    Object readKey(long address);

    Object readValue(long address);

    long getOccupiedMemory();

    void destroy();
}
