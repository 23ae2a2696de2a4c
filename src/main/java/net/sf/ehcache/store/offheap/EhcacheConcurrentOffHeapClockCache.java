/*
 * Builds a segmented, concurrent off-heap map from Serializable keys to Elements and adds lock
 * access and comparator-based operations on top of the base map. The static create method builds
 * an up-front allocating page source from the configuration's size and chunk limits. It wraps that
 * source in a storage engine factory and passes both to a segment factory whose segments receive
 * the eviction listener. Callers get a key's segment lock through getLock, or every segment lock
 * in a fixed, cached order through getOrderedLocks, which multi-lock callers rely on to avoid
 * deadlock. When an entry is too large, the other segments are shrunk to free space.
 */
package net.sf.ehcache.store.offheap;

import com.terracottatech.offheapstore.Segment;
import com.terracottatech.offheapstore.buffersource.OffHeapBufferSource;
import com.terracottatech.offheapstore.concurrent.AbstractConcurrentOffHeapMap;
import com.terracottatech.offheapstore.paging.PageSource;
import com.terracottatech.offheapstore.paging.UpfrontAllocatingPageSource;
import com.terracottatech.offheapstore.storage.StorageEngineFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.offheap.configuration.Configuration;
import net.sf.ehcache.store.offheap.factories.EhcacheSegmentFactory;
import net.sf.ehcache.store.offheap.factories.EhcacheStorageEngineFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EhcacheConcurrentOffHeapClockCache extends AbstractConcurrentOffHeapMap<Serializable, Element> {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(EhcacheConcurrentOffHeapClockCache.class);
  
  public static EhcacheConcurrentOffHeapClockCache create(RegisteredEventListeners evictionListener, Configuration config) {
    LOGGER.info("Creating Off-Heap Area Using Config\n {}", config);
    
    // This one page source is passed both to the storage engine factory and to the segment
    // factory, so every segment draws from a single pool bounded by config.getMaximumSize().
    PageSource source = new UpfrontAllocatingPageSource(new OffHeapBufferSource(), config.getMaximumSize(), 
                                                        config.getMaximumChunkSize(), config.getMinimumChunkSize());

    StorageEngineFactory<Serializable, ? super Element> storageEngineFactory 
      = new EhcacheStorageEngineFactory(source, config.getSegmentDataPageSize());

    return new EhcacheConcurrentOffHeapClockCache(evictionListener, source, storageEngineFactory, 
                                                  config.getInitialSegmentTableSize(), config.getConcurrency());
  }

  private EhcacheConcurrentOffHeapClockCache(RegisteredEventListeners evictionListener, 
                                           PageSource source, 
                                           StorageEngineFactory<Serializable, ? super Element> storageEngineFactory, 
                                           int initialTableSize, int concurrency) {
    super(new EhcacheSegmentFactory(evictionListener, source, storageEngineFactory, initialTableSize), concurrency, false);
  }

  public ReentrantReadWriteLock getLock(Object key) {
    return segmentFor(key).getLock();
  }
  
  /**
   * Built lazily and not volatile, so threads making concurrent first calls may each build a list,
   * but every build holds the same locks in segment-array order.
   */
  private List<ReentrantReadWriteLock> locks;
  
  /**
   * Returns the segment locks in the order of the segments array; code that takes several of them
   * must follow this order so that all threads lock in the same sequence.
   */
  public List<ReentrantReadWriteLock> getOrderedLocks() {
    List<ReentrantReadWriteLock> l = locks;
    if (l == null) {
      locks = l = generateLockList();
    }
    return l;
  }
  
  private List<ReentrantReadWriteLock> generateLockList() {
    List<ReentrantReadWriteLock> l = new ArrayList<ReentrantReadWriteLock>(segments.length);
    for (Segment<?, ?> c : segments) {
      l.add(c.getLock());
    }
    // Made unmodifiable because callers share the cached list and must not reorder or change it.
    return Collections.unmodifiableList(l);
  }
  
  /**
   * The cast to EhcacheSegment relies on the EhcacheSegmentFactory given to the constructor having
   * made every segment; only that type offers the comparator-based remove and replace used here.
   */
  public boolean remove(Object key, Element element, ElementValueComparator comparator) {
    EhcacheSegmentFactory.EhcacheSegment segment = (EhcacheSegmentFactory.EhcacheSegment) segmentFor(key);
    return segment.remove(key, element, comparator);
  }

  public boolean replace(Serializable key, Element oldValue, Element newValue, ElementValueComparator comparator) {
    EhcacheSegmentFactory.EhcacheSegment segment = (EhcacheSegmentFactory.EhcacheSegment) segmentFor(key);
    return segment.replace(key, oldValue, newValue, comparator);
  }
  
  /**
   * Frees space for an entry that did not fit by shrinking every segment except the key's own, one
   * at a time under that segment's write lock. It returns true if any of them shrank; for example,
   * with four segments and the key in segment 2, segments 0, 1 and 3 are shrunk.
   */
  public boolean handleOversizeMappingException(Serializable key) {
    boolean evicted = false;
    Segment<?, ?> target = segmentFor(key);
    for (Segment<?, ?> s : segments) {
      if (s != target) {
        Lock l = s.getWriteLock();
        l.lock();
        try {
          evicted |= s.shrink();
        } finally {
          l.unlock();
        }
      }
    }
    return evicted;
  }
}
