// Stand-in for the off-heap engine library: direct buffers up to a maximum size in all.
package com.terracottatech.offheapstore.paging;

import com.terracottatech.offheapstore.buffersource.OffHeapBufferSource;

import java.nio.ByteBuffer;

public class UpfrontAllocatingPageSource implements PageSource {

    private final OffHeapBufferSource source;
    private final long maximumSize;
    private long allocated;

    /**
     * The area is counted as buffers are handed out rather than reserved up front in chunks, so the
     * chunk sizes are not used.
     */
    public UpfrontAllocatingPageSource(OffHeapBufferSource source, long maximumSize, int maximumChunkSize, int minimumChunkSize) {
        this.source = source;
        this.maximumSize = maximumSize;
    }

    @Override
    public synchronized ByteBuffer allocate(int size) {
        if (size > maximumSize - allocated) {
            return null;
        }
        allocated += size;
        return source.allocateBuffer(size);
    }

    @Override
    public synchronized void free(ByteBuffer buffer) {
        allocated -= buffer.capacity();
    }
}
