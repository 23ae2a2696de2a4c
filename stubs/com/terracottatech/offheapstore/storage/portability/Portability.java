// Stand-in for the off-heap engine library: turns objects into bytes and back.
package com.terracottatech.offheapstore.storage.portability;

import java.nio.ByteBuffer;

public interface Portability<T> {

    ByteBuffer encode(T object);

    T decode(ByteBuffer buffer);
}
