/*
 * Stores only a name and a byte size, and each getter recomputes its figure from them. The minimum
 * chunk and page size both derive from getMaximumChunkSize. toString calls the getters, so it
 * reports overridden values too.
 */
package net.sf.ehcache.store.offheap.configuration;

/**
 * Derives the figures of a cache's off-heap area from its size: one segment per megabyte up to
 * {@link #MAXIMUM_CONCURRENCY}, and chunks and pages no larger than the area itself.
 */
public class HeuristicConfiguration implements Configuration {

  protected static final int MAXIMUM_CONCURRENCY = 16;
  private static final long MEGABYTE = 1024 * 1024;
  private static final int MAXIMUM_CHUNK_SIZE = 1024 * 1024 * 1024;
  private static final int MINIMUM_CHUNK_SIZE = 1024 * 1024;
  private static final int PAGE_SIZE = 64 * 1024;
  private static final int INITIAL_SEGMENT_TABLE_SIZE = 128;

  private final String name;
  private final long maximumSize;

  public HeuristicConfiguration(String name, long maximumSize) {
    this.name = name;
    this.maximumSize = maximumSize;
  }

  @Override
  public long getMaximumSize() {
    return maximumSize;
  }

  @Override
  public int getMinimumChunkSize() {
    return Math.min(MINIMUM_CHUNK_SIZE, getMaximumChunkSize());
  }

  @Override
  public int getMaximumChunkSize() {
    // Taking the min with the 1 GiB int constant keeps the value within int range before the cast.
    // A 1024-byte area gives 1024, which also pulls the minimum chunk and the page size down to
    // 1024.
    return (int) Math.min(MAXIMUM_CHUNK_SIZE, maximumSize);
  }

  @Override
  public int getConcurrency() {
    // Integer division by a megabyte: 16 MiB gives 16, 100 MiB caps at 16, and 1024 bytes gives 0,
    // which max raises to 1.
    return (int) Math.max(1, Math.min(MAXIMUM_CONCURRENCY, maximumSize / MEGABYTE));
  }

  @Override
  public int getInitialSegmentTableSize() {
    return INITIAL_SEGMENT_TABLE_SIZE;
  }

  @Override
  public int getSegmentDataPageSize() {
    return Math.min(PAGE_SIZE, getMaximumChunkSize());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " for cache " + name + ": maximumSize=" + getMaximumSize()
           + ", minimumChunkSize=" + getMinimumChunkSize() + ", maximumChunkSize=" + getMaximumChunkSize()
           + ", concurrency=" + getConcurrency() + ", initialSegmentTableSize=" + getInitialSegmentTableSize()
           + ", segmentDataPageSize=" + getSegmentDataPageSize();
  }
}
