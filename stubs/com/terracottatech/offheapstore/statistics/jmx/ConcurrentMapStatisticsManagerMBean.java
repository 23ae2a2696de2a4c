// Stand-in for the off-heap engine library: the attributes of a map's statistics MBean.
package com.terracottatech.offheapstore.statistics.jmx;

public interface ConcurrentMapStatisticsManagerMBean {

    long getSize();

    long getOccupiedMemory();

    int getSegmentCount();
}
