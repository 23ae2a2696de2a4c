package net.sf.ehcache.store.offheap.configuration;

/**
 * The figures of a cache's disk area. The disk holds more than the off-heap area, so it is not split
 * into fewer segments when the off-heap area is small; the rest is as for the off-heap area.
 */
public class DerivedDiskConfiguration extends HeuristicConfiguration {

  public DerivedDiskConfiguration(String name, long maximumSize) {
    super(name, maximumSize);
  }

  @Override
  public int getConcurrency() {
    // Always 16: a 2 MB disk area gets 16 segments where the off-heap rule gives 2.
    return MAXIMUM_CONCURRENCY;
  }
}
