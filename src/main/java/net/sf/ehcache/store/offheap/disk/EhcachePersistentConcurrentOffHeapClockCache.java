/*
 * Keeps a segmented concurrent map of Serializable keys to Elements whose storage pages come from
 * a memory-mapped data file. create starts a new map over the file, while recover reopens the
 * file, takes the segment count from a stream and then bootstraps the rest of the state from that
 * same stream. On top of the inherited map it adds access to the per-segment locks, a lock list in
 * segment order for whole-map locking, and a spool-buffer check that compares queued writes with a
 * byte limit. Remove and replace calls that take a comparator go to the key's segment.
 */
package net.sf.ehcache.store.offheap.disk;

import com.terracottatech.offheapstore.Segment;
import com.terracottatech.offheapstore.disk.paging.MappedPageSource;
import com.terracottatech.offheapstore.disk.persistent.AbstractPersistentConcurrentOffHeapMap;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.offheap.EhcacheConcurrentOffHeapClockCache;
import net.sf.ehcache.store.offheap.configuration.Configuration;
import net.sf.ehcache.store.offheap.factories.EhcachePersistentSegmentFactory;
import net.sf.ehcache.store.offheap.factories.EhcachePersistentStorageEngineFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EhcachePersistentConcurrentOffHeapClockCache extends AbstractPersistentConcurrentOffHeapMap<Serializable, Element> {

  private static final Logger LOGGER = LoggerFactory.getLogger(EhcacheConcurrentOffHeapClockCache.class);

  private final EhcachePersistentStorageEngineFactory storageEngineFactory;
  /**
   * Byte limit that bufferFull compares the estimated queued bytes against.
   */
  private final long diskSpoolBufferSize;
  private final String cacheName;
  /**
   * Filled in lazily by getOrderedLocks and null until its first call.
   */
  private List<ReentrantReadWriteLock> locks;
  /**
   * Average bytes per entry, cached for bufferFull; -1 means not yet computed, or that the map was
   * empty when it was computed.
   */
  private volatile long averageMappingSize = -1;

  /**
   * Builds a new map over dataFile. The segment count comes from config concurrency, and the
   * write-queue stripes are capped by the cache's disk access stripes.
   */
  public static EhcachePersistentConcurrentOffHeapClockCache create(File dataFile,
                                                                    RegisteredEventListeners evictionListener,
                                                                    CacheConfiguration cacheConfig,
                                                                    Configuration config) throws IOException {

    LOGGER.info("Creating On Disk Area Using Config\n {}", config);

    MappedPageSource source = new MappedPageSource(dataFile);
    // Takes the smaller of the two values, e.g. concurrency 16 with 4 disk access stripes gives 4
    // stripes.
    int accessStripes = Math.min(config.getConcurrency(), cacheConfig.getDiskAccessStripes());
    EhcachePersistentStorageEngineFactory storageEngineFactory =
        new EhcachePersistentStorageEngineFactory(source, config.getSegmentDataPageSize(), accessStripes);

    return new EhcachePersistentConcurrentOffHeapClockCache(evictionListener,
        cacheConfig,
        source,
        storageEngineFactory,
        config.getInitialSegmentTableSize(),
        config.getConcurrency());
  }

  /**
   * Rebuilds a map from an existing data file plus the state in input. The stream is read in two
   * steps: the constructor reads the segment count, then bootstrap reads the rest, so input must
   * be positioned at the start of that state.
   */
  public static EhcachePersistentConcurrentOffHeapClockCache recover(ObjectInput input,
                                                                     File dataFile,
                                                                     RegisteredEventListeners eventListener,
                                                                     CacheConfiguration cacheConfig,
                                                                     Configuration config) throws IOException {
    // Opened with an extra false argument, unlike in create, and the storage engine factory below
    // gets one too.
    MappedPageSource source = new MappedPageSource(dataFile, false);
    try {
      int accessStripes = Math.min(config.getConcurrency(), cacheConfig.getDiskAccessStripes());
      EhcachePersistentStorageEngineFactory storageEngineFactory =
          new EhcachePersistentStorageEngineFactory(source, config.getSegmentDataPageSize(), accessStripes, false);

      EhcachePersistentConcurrentOffHeapClockCache map =
          new EhcachePersistentConcurrentOffHeapClockCache(input,
              eventListener,
              cacheConfig,
              source,
              storageEngineFactory,
              config.getInitialSegmentTableSize());
      map.bootstrap(input);
      return map;
    } catch (IOException e) {
      source.close();
      throw e;
    }
  }

  /**
   * Used only by create, which passes true to the segment factory for a fresh start.
   */
  private EhcachePersistentConcurrentOffHeapClockCache(RegisteredEventListeners evictionListener,
                                                       CacheConfiguration config,
                                                       MappedPageSource source,
                                                       EhcachePersistentStorageEngineFactory storageEngineFactory,
                                                       int initialTableSize,
                                                       int concurrency) {
    super(new EhcachePersistentSegmentFactory(evictionListener,
        source,
        storageEngineFactory,
        initialTableSize,
        config.getMaxElementsOnDisk(),
        true), concurrency, false);
    // The multiply uses long constants, so it cannot overflow int, e.g. 30 MB becomes 31,457,280
    // bytes.
    this.diskSpoolBufferSize = config.getDiskSpoolBufferSizeMB() * 1024L * 1024L;
    this.storageEngineFactory = storageEngineFactory;
    this.cacheName = config.getName();
  }

  private EhcachePersistentConcurrentOffHeapClockCache(ObjectInput input,
                                                       RegisteredEventListeners evictionListener,
                                                       CacheConfiguration config,
                                                       MappedPageSource source,
                                                       EhcachePersistentStorageEngineFactory storageEngineFactory,
                                                       int initialTableSize) throws IOException {
    // readSegmentCount runs as a super argument, so the segment count is read from input before
    // anything else in this constructor.
    super(new EhcachePersistentSegmentFactory(evictionListener,
        source,
        storageEngineFactory,
        initialTableSize,
        config.getMaxElementsOnDisk(),
        false), readSegmentCount(input), false);
    this.diskSpoolBufferSize = config.getDiskSpoolBufferSizeMB() * 1024L * 1024L;
    this.storageEngineFactory = storageEngineFactory;
    this.cacheName = config.getName();
  }

  /**
   * Returns the lock of the segment the key falls into, so keys in the same segment share one
   * lock.
   */
  public ReentrantReadWriteLock getLock(Object key) {
    return segmentFor(key).getLock();
  }

  /**
   * Estimates queued bytes as total queue length times the cached average entry size. The average
   * is recomputed only when it is unknown or when the buffer reports full. If the map is empty the
   * average stays -1, so the estimate is at most zero and the method returns false. Example: 1,000
   * queued writes at 40,000 bytes each gives 40,000,000 bytes, which is over a 30 MB limit of
   * 31,457,280, so it returns true.
   */
  public boolean bufferFull() {
    if (averageMappingSize < 0) {
      averageMappingSize = getAverageMappingSize();
    }
    long estimatedQueueSize = storageEngineFactory.getTotalQueueSize() * averageMappingSize;
    boolean backedUp = estimatedQueueSize > diskSpoolBufferSize;
    if (backedUp) {
      averageMappingSize = getAverageMappingSize();
      LOGGER.debug("A back up on disk store puts occurred. Consider increasing diskSpoolBufferSizeMB for cache " + cacheName);
    }
    return backedUp;
  }

  /**
   * Divides occupied bytes by entry count with integer division, e.g. 10,000,000 bytes over 4,000
   * entries gives 2,500, and returns -1 when there are no entries.
   */
  private long getAverageMappingSize() {
    long size = getSize();
    if (size == 0) {
      return -1;
    } else {
      return getOccupiedMemory() / size;
    }
  }

  /**
   * Builds the list on first use and caches it. Threads that race on the first call may each build
   * a list from the segments array, and the last write is the one kept.
   */
  public List<ReentrantReadWriteLock> getOrderedLocks() {
    List<ReentrantReadWriteLock> l = locks;
    if (l == null) {
      List<ReentrantReadWriteLock> list = generateLockList();
      locks = list;
      return list;
    } else {
      return l;
    }
  }

  /**
   * The list follows the segments array order. When every caller takes the locks in this one
   * order, two whole-map lockers cannot deadlock each other. It is unmodifiable, so callers cannot
   * reorder it.
   */
  private List<ReentrantReadWriteLock> generateLockList() {
    List<ReentrantReadWriteLock> l = new ArrayList<ReentrantReadWriteLock>(segments.length);
    for (Segment<?, ?> c : segments) {
      l.add(c.getLock());
    }
    return Collections.unmodifiableList(l);
  }

  /**
   * The cast assumes the segment factory creates EhcachePersistentSegment instances, which hold
   * the comparator-aware remove.
   */
  public boolean remove(Object key, Element element, ElementValueComparator comparator) {
    EhcachePersistentSegmentFactory.EhcachePersistentSegment segment = (EhcachePersistentSegmentFactory.EhcachePersistentSegment)segmentFor(key);
    return segment.remove(key, element, comparator);
  }

  /**
   * Same cast as remove; the segment compares the current value with oldValue using the comparator
   * before it swaps in newValue.
   */
  public boolean replace(Serializable key, Element oldValue, Element newValue, ElementValueComparator comparator) {
    EhcachePersistentSegmentFactory.EhcachePersistentSegment segment = (EhcachePersistentSegmentFactory.EhcachePersistentSegment)segmentFor(key);
    return segment.replace(key, oldValue, newValue, comparator);
  }
}
