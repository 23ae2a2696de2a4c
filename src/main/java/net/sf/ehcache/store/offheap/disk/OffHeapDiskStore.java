/*
 * Implements a cache Store whose entries all live in a disk-backed persistent off-heap map, so the
 * in-memory and off-heap counts are reported as zero. The main constructor checks or creates the
 * store directory, names a data file after the cache and builds the map. Status moves once from
 * uninitialised to alive, and dispose moves it once to shutdown, closing the map and deleting the
 * file. Single-key locking uses the key's segment lock. Whole-store locking takes every segment
 * lock in the map's fixed order. LockProvider groups a batch of keys by segment lock and counts
 * duplicates, so the reentrant locks are taken and released the matching number of times.
 */
package net.sf.ehcache.store.offheap.disk;

import com.terracottatech.offheapstore.statistics.jmx.ConcurrentMapStatisticsManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.concurrent.CacheLockProvider;
import net.sf.ehcache.concurrent.ReadWriteLockSync;
import net.sf.ehcache.concurrent.Sync;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.AbstractStore;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.offheap.configuration.DerivedDiskConfiguration;
import net.sf.ehcache.store.offheap.util.SetAsList;
import net.sf.ehcache.writer.CacheWriterManager;

public class OffHeapDiskStore extends AbstractStore {

  protected final File dataFile;
  protected final EhcachePersistentConcurrentOffHeapClockCache map;
  private final RegisteredEventListeners eventService;

  /**
   * Changed only through compareAndSet, so each transition happens at most once even under
   * concurrent calls.
   */
  protected final AtomicReference<Status> status = new AtomicReference<Status>(Status.STATUS_UNINITIALISED);
  /**
   * Created lazily by getInternalContext.
   */
  private CacheLockProvider lockProvider;

  /**
   * Fails with CacheException when the path is null, when it names an existing non-directory, or
   * when the directory cannot be created; missing parent directories are created too.
   */
  public OffHeapDiskStore(final Ehcache cache, final String diskStorePath) {
    if (diskStorePath == null) {
      throw new CacheException(cache.getName() + " Cache: Could not create disk store. "
                               + "This CacheManager configuration does not allow creation of DiskStores. "
                               + "If you wish to create DiskStores, please configure a diskStore path.");
    }

    final CacheConfiguration config = cache.getCacheConfiguration();


    try {
      File diskDir = new File(diskStorePath);
      if (diskDir.exists() && !diskDir.isDirectory()) {
        throw new CacheException("Store directory \"" + diskDir.getCanonicalPath() + "\" exists and is not a directory.");
      } else if (!diskDir.exists()) {
        if (!diskDir.mkdirs()) {
          throw new CacheException("Could not create cache directory \"" + diskDir.getCanonicalPath() + "\".");
        }
      }
      // Slashes in the cache name become underscores so the name cannot point into a subdirectory,
      // e.g. "a/b" gives "a_b.data".
      dataFile = new File(diskDir, cache.getName().replace('/', '_') + ".data");
      // The file is removed when the JVM exits even if dispose never runs.
      dataFile.deleteOnExit();
      map = EhcachePersistentConcurrentOffHeapClockCache.create(
          dataFile,
          cache.getCacheEventNotificationService(),
          config,
          new DerivedDiskConfiguration(cache.getName(), config.getMaxMemoryOffHeapInBytes()));
    } catch (IOException e) {
      throw new CacheException("Failed to create disk store", e);
    }
    eventService = cache.getCacheEventNotificationService();

    // A new instance is always uninitialised here, so this compareAndSet cannot fail and the
    // AssertionError marks that impossible case.
    if (!status.compareAndSet(Status.STATUS_UNINITIALISED, Status.STATUS_ALIVE)) {
      throw new AssertionError();
    }
  }

  /**
   * Takes a map that is already built and does no directory or file checks of its own.
   */
  public OffHeapDiskStore(File dataFile, EhcachePersistentConcurrentOffHeapClockCache map, RegisteredEventListeners eventService) {
    this.dataFile = dataFile;
    this.map = map;
    this.eventService = eventService;

    if (!status.compareAndSet(Status.STATUS_UNINITIALISED, Status.STATUS_ALIVE)) {
      throw new AssertionError();
    }
  }

  @Override
  public boolean put(Element element) throws CacheException {
    if (element == null) {
      return false;
    }
    return map.put(element.getKey(), element) == null;
  }

  @Override
  public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
    boolean result = put(element);
    if (writerManager != null) {
      writerManager.put(element);
    }
    return result;
  }

  @Override
  public Element get(Object key) {
    if (key == null) {
      return null;
    }
    return map.get(key);
  }

  @Override
  public Element getQuiet(Object key) {
    return get(key);
  }

  @Override
  public List<?> getKeys() {
    return new SetAsList<Object>(map.keySet());
  }

  @Override
  public Element remove(Object key) {
    if (key == null) {
      return null;
    }
    return map.remove(key);
  }

  @Override
  public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
    Element removed = remove(key);
    if (writerManager != null) {
      writerManager.remove(new CacheEntry(key, removed));
    }
    return removed;
  }

  @Override
  public void removeAll() throws CacheException {
    map.clear();
  }

  @Override
  public Element putIfAbsent(Element element) throws NullPointerException {
    return map.putIfAbsent(element.getKey(), element);
  }

  @Override
  public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
    Object key = element.getObjectKey();
    Lock l = map.getLock(key).writeLock();
    l.lock();
    try {
      Element value = map.get(key);
      if (map.remove(key, element, comparator)) {
        return value;
      } else {
        return null;
      }
    } finally {
      l.unlock();
    }
  }

  @Override
  public boolean replace(Element old, Element element, ElementValueComparator comparator) throws NullPointerException,
      IllegalArgumentException {
    // The key comes from the new element, and the comparator decides whether the stored value
    // matches old.
    return map.replace(element.getKey(), old, element, comparator);
  }

  @Override
  public Element replace(Element element) throws NullPointerException {
    return map.replace(element.getKey(), element);
  }

  /**
   * Only the first call from alive does any work, and later calls do nothing. The map is closed
   * before the file is deleted. If close throws, the status is already shutdown and the file is
   * not deleted.
   */
  public void dispose() {
    if (status.compareAndSet(Status.STATUS_ALIVE, Status.STATUS_SHUTDOWN)) {
      try {
        map.close();
        dataFile.delete();
      } catch (IOException e) {
        throw new CacheException("Failed to cleanly dispose the disk store", e);
      }
    }
  }

  @Override
  public int getSize() {
    return map.size();
  }

  @Override
  public int getInMemorySize() {
    return 0;
  }

  @Override
  public int getOffHeapSize() {
    return 0;
  }

  @Override
  public int getOnDiskSize() {
    return getSize();
  }

  @Override
  public int getTerracottaClusteredSize() {
    return 0;
  }

  @Override
  public long getInMemorySizeInBytes() {
    return 0;
  }

  @Override
  public long getOffHeapSizeInBytes() {
    return 0;
  }

  @Override
  public long getOnDiskSizeInBytes() {
    // Disk bytes are reported as the map's occupied memory.
    return map.getOccupiedMemory();
  }

  @Override
  public Status getStatus() {
    return status.get();
  }

  @Override
  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  @Override
  public boolean containsKeyOnDisk(Object key) {
    return containsKey(key);
  }

  @Override
  public boolean containsKeyOffHeap(Object key) {
    return false;
  }

  @Override
  public boolean containsKeyInMemory(Object key) {
    return false;
  }

  @Override
  public void expireElements() {
    for (Iterator<Serializable> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
      Serializable key = iterator.next();
      Element value = get(key);
      if (value != null && value.isExpired() && map.remove(key, value)) {
        eventService.notifyElementExpiry(value, false);
      }
    }
  }

  @Override
  public void flush() throws IOException {
    //no-op
  }

  @Override
  public boolean bufferFull() {
    return map.bufferFull();
  }

  @Override
  public Policy getInMemoryEvictionPolicy() {
    return null;
  }

  @Override
  public void setInMemoryEvictionPolicy(Policy policy) {
    //no-op
  }

  @Override
  public Object getInternalContext() {
    CacheLockProvider lp = lockProvider;
    if (lp == null) {
      CacheLockProvider provider = new LockProvider();
      lockProvider = provider;
      return provider;
    } else {
      return lp;
    }
  }

  @Override
  public ReadWriteLock getLock(Object key) {
    return map.getLock(key);
  }

  @Override
  public void readLock() {
    for (ReentrantReadWriteLock l : map.getOrderedLocks()) {
      l.readLock().lock();
    }
  }

  @Override
  public void readUnlock() {
    for (ReentrantReadWriteLock l : map.getOrderedLocks()) {
      l.readLock().unlock();
    }
  }

  @Override
  public void writeLock() {
    for (ReentrantReadWriteLock l : map.getOrderedLocks()) {
      l.writeLock().lock();
    }
  }

  @Override
  public void writeUnlock() {
    for (ReentrantReadWriteLock l : map.getOrderedLocks()) {
      l.writeLock().unlock();
    }
  }

  @Override
  public Object getMBean() {
    return new ConcurrentMapStatisticsManager(map);
  }

  /**
   * Turns batches of keys into segment write locks, taking each lock once for every key that maps
   * to it so that the unlocks can match.
   */
  class LockProvider implements CacheLockProvider {

    @Override
    public Sync[] getAndWriteLockAllSyncForKeys(Object... keys) {
      Map<ReentrantReadWriteLock, AtomicInteger> segs = getSegmentsFor(keys);
      List<Sync> ordered = new ArrayList<Sync>();
      for (ReentrantReadWriteLock s : map.getOrderedLocks()) {
        if (segs.containsKey(s)) {
          AtomicInteger counter = segs.get(s);
          while (counter.getAndDecrement() > 0) {
            s.writeLock().lock();
          }
          ordered.add(new ReadWriteLockSync(s));
        }
      }
      return ordered.toArray(new Sync[ordered.size()]);
    }

    @Override
    public Sync[] getAndWriteLockAllSyncForKeys(long timeout, Object... keys) throws TimeoutException {
      Map<ReentrantReadWriteLock, AtomicInteger> segs = getSegmentsFor(keys);
      List<Lock> acquiredLocks = new ArrayList<Lock>();
      Lock unheldLock = null;
      List<Sync> ordered = new ArrayList<Sync>();
      for (ReentrantReadWriteLock s : map.getOrderedLocks()) {
        boolean lockHeld = false;
        if (segs.containsKey(s)) {
          try {
            Lock writeLock = s.writeLock();
            lockHeld = writeLock.tryLock(timeout, TimeUnit.MILLISECONDS);
            if (lockHeld) {
              AtomicInteger counter = segs.get(s);
              // A count of 3 adds two extra holds here and one more after the loop, so
              // acquiredLocks records all three for any rollback.
              while (counter.decrementAndGet() > 0) {
                writeLock.lock();
                acquiredLocks.add(writeLock);
              }
              acquiredLocks.add(writeLock);
            } else {
              unheldLock = writeLock;
            }
          } catch (InterruptedException e) {
            lockHeld = false;
            unheldLock = s.writeLock();
            Thread.currentThread().interrupt();
          }
          if (!lockHeld) {
            // Releases every hold taken so far, newest first, before throwing TimeoutException, so
            // a failed call leaves no locks held.
            for (int i = acquiredLocks.size() - 1; i >= 0; i--) {
              acquiredLocks.get(i).unlock();
            }
            throw new TimeoutException("could not acquire all locks in " + timeout + " ms - did not get " + unheldLock);
          }
          ordered.add(new ReadWriteLockSync(s));
        }
      }
      return ordered.toArray(new Sync[ordered.size()]);
    }

    @Override
    public Sync getSyncForKey(Object key) {
      return new ReadWriteLockSync(map.getLock(key));
    }

    @Override
    public void unlockWriteLockForAllKeys(Object... keys) {
      for (Map.Entry<ReentrantReadWriteLock, AtomicInteger> entry : getSegmentsFor(keys).entrySet()) {
        while (entry.getValue().getAndDecrement() > 0) {
          entry.getKey().writeLock().unlock();
        }
      }
    }

    /**
     * Maps each distinct segment lock to the number of keys that fall into it, with duplicate keys
     * counted each time. The AtomicInteger is used only as a mutable counter.
     */
    private Map<ReentrantReadWriteLock, AtomicInteger> getSegmentsFor(Object... keys) {
      Map<ReentrantReadWriteLock, AtomicInteger> segs = new HashMap<ReentrantReadWriteLock, AtomicInteger>();
      for (Object k : keys) {
        ReentrantReadWriteLock key = map.getLock(k);
        if (segs.containsKey(key)) {
          segs.get(key).getAndIncrement();
        } else {
          segs.put(key, new AtomicInteger(1));
        }
      }
      return segs;
    }
  }
}
