// Stand-in for the off-heap engine library: a standard MBean reading a map's figures when asked.
package com.terracottatech.offheapstore.statistics.jmx;

import com.terracottatech.offheapstore.concurrent.AbstractConcurrentOffHeapMap;

public class ConcurrentMapStatisticsManager implements ConcurrentMapStatisticsManagerMBean {

    private final AbstractConcurrentOffHeapMap<?, ?> map;

    public ConcurrentMapStatisticsManager(AbstractConcurrentOffHeapMap<?, ?> map) {
        this.map = map;
    }

    @Override
    public long getSize() {
        return map.getSize();
    }

    @Override
    public long getOccupiedMemory() {
        return map.getOccupiedMemory();
    }

    @Override
    public int getSegmentCount() {
        return map.getSegmentCount();
    }
}
