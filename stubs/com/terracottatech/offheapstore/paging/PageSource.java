// Stand-in for the off-heap engine library: a bounded source of buffers.
package com.terracottatech.offheapstore.paging;

import java.nio.ByteBuffer;

public interface PageSource {

    /**
     * @return a buffer of that size, or null when the source has no room left
     */
    ByteBuffer allocate(int size);

    void free(ByteBuffer buffer);
}
