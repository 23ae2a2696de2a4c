// Stand-in for the off-heap engine library: hands out direct buffers, outside the Java heap.
package com.terracottatech.offheapstore.buffersource;

import java.nio.ByteBuffer;

public class OffHeapBufferSource {

    public ByteBuffer allocateBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }
}
