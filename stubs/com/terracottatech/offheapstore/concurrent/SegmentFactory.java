// Stand-in for the off-heap engine library.
package com.terracottatech.offheapstore.concurrent;

import com.terracottatech.offheapstore.Segment;

public interface SegmentFactory<K, V> {

    Segment<K, V> newInstance();
}
