// Stand-in for the off-heap engine library: a concurrent map over persistent segments.
package com.terracottatech.offheapstore.disk.persistent;

import com.terracottatech.offheapstore.Segment;
import com.terracottatech.offheapstore.concurrent.AbstractConcurrentOffHeapMap;
import com.terracottatech.offheapstore.concurrent.SegmentFactory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class AbstractPersistentConcurrentOffHeapMap<K, V> extends AbstractConcurrentOffHeapMap<K, V> {

    public AbstractPersistentConcurrentOffHeapMap(SegmentFactory<K, V> segmentFactory, int concurrency, boolean tableAllocationsSteal) {
        super(segmentFactory, concurrency, tableAllocationsSteal);
    }

    public static int readSegmentCount(ObjectInput input) throws IOException {
        return input.readInt();
    }

    @SuppressWarnings("unchecked")
    private PersistentReadWriteLockedOffHeapClockCache<K, V> segment(Segment<K, V> segment) {
        return (PersistentReadWriteLockedOffHeapClockCache<K, V>) segment;
    }

    public void persist(ObjectOutput output) throws IOException {
        output.writeInt(segments.length);
        for (Segment<K, V> segment : segments) {
            segment(segment).persist(output);
        }
    }

    public void bootstrap(ObjectInput input) throws IOException {
        for (Segment<K, V> segment : segments) {
            segment(segment).bootstrap(input);
        }
    }

    public void flush() throws IOException {
        for (Segment<K, V> segment : segments) {
            segment(segment).flush();
        }
    }

    public void close() throws IOException {
        for (Segment<K, V> segment : segments) {
            segment(segment).close();
        }
    }
}
