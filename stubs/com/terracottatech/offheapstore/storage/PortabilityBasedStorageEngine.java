// Stand-in for the off-heap engine library: lays a mapping out as its length, its key's length, the
// key and the value, each encoded by its portability.
package com.terracottatech.offheapstore.storage;

import com.terracottatech.offheapstore.storage.portability.Portability;

import java.nio.ByteBuffer;

public abstract class PortabilityBasedStorageEngine<K, V> implements StorageEngine<K, V> {

    private final Portability<? super K> keyPortability;
    private final Portability<? super V> valuePortability;

    protected PortabilityBasedStorageEngine(Portability<? super K> keyPortability, Portability<? super V> valuePortability) {
        this.keyPortability = keyPortability;
        this.valuePortability = valuePortability;
    }

    protected ByteBuffer encode(K key, V value) {
        ByteBuffer k = keyPortability.encode(key);
        ByteBuffer v = valuePortability.encode(value);
        ByteBuffer mapping = ByteBuffer.allocate(8 + k.remaining() + v.remaining());
        mapping.putInt(mapping.capacity()).putInt(k.remaining()).put(k).put(v).flip();
        return mapping;
    }

    /**
     * @return the mapping at that address, from its first byte
     */
    protected abstract ByteBuffer mapping(long address);

    @Override
    public Object readKey(long address) {
        ByteBuffer mapping = mapping(address);
        mapping.limit(8 + mapping.getInt(4)).position(8);
        return keyPortability.decode(mapping.slice());
    }

    @Override
    public Object readValue(long address) {
        ByteBuffer mapping = mapping(address);
        mapping.position(8 + mapping.getInt(4));
        return valuePortability.decode(mapping.slice());
    }
}
