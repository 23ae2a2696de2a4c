package net.sf.ehcache.store.offheap.configuration;

/**
 * The figures an off-heap or disk area is built from.
 */
public interface Configuration {

  /**
   * @return the most bytes the area may take
   */
  long getMaximumSize();

  /**
   * @return the smallest chunk the area is allocated in
   */
  int getMinimumChunkSize();

  /**
   * @return the largest chunk the area is allocated in
   */
  int getMaximumChunkSize();

  /**
   * @return the number of segments
   */
  int getConcurrency();

  /**
   * @return the number of slots each segment's table starts with
   */
  int getInitialSegmentTableSize();

  /**
   * @return the size of the pages a segment's data is stored in
   */
  int getSegmentDataPageSize();
}
