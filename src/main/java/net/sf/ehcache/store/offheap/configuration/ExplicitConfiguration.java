/*
 * Holds one fixed set of sizing values for an off-heap store and returns each one unchanged
 * through the Configuration getters: maximum size, chunk size bounds, concurrency, initial segment
 * table size and segment data page size.
 */
package net.sf.ehcache.store.offheap.configuration;

public class ExplicitConfiguration implements Configuration {

  private final long maximumSize;
  private final int minimumChunkSize;
  private final int maximumChunkSize;
  private final int concurrency;
  private final int initialSegmentTableSize;
  private final int segmentDataPageSize;

  /**
   * Every argument is stored exactly as passed, with no range check or default, so a zero or
   * negative value reaches whatever reads it. All fields are final, so an instance never changes
   * after construction.
   */
  public ExplicitConfiguration(long maximumSize, int minimumChunkSize, int maximumChunkSize, int concurrency, int initialSegmentTableSize,
                               int segmentDataPageSize) {
    this.maximumSize = maximumSize;
    this.minimumChunkSize = minimumChunkSize;
    this.maximumChunkSize = maximumChunkSize;
    this.concurrency = concurrency;
    this.initialSegmentTableSize = initialSegmentTableSize;
    this.segmentDataPageSize = segmentDataPageSize;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getMaximumSize() {
    return maximumSize;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMinimumChunkSize() {
    return minimumChunkSize;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMaximumChunkSize() {
    return maximumChunkSize;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getConcurrency() {
    return concurrency;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getInitialSegmentTableSize() {
    return initialSegmentTableSize;
  }

  @Override
  public int getSegmentDataPageSize() {
    return segmentDataPageSize;
  }

}
