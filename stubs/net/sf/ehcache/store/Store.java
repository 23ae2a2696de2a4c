// Stand-in for the host cache framework's type of the same name: the store a cache keeps its elements in.
package net.sf.ehcache.store;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.writer.CacheWriterManager;

public interface Store {

    boolean put(Element element) throws CacheException;

    boolean putWithWriter(Element element, CacheWriterManager writerManager) throws CacheException;

    Element get(Object key);

    Element getQuiet(Object key);

    List<?> getKeys();

    Element remove(Object key);

    Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException;

    void removeAll() throws CacheException;

    Element putIfAbsent(Element element) throws NullPointerException;

    Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException;

    boolean replace(Element old, Element element, ElementValueComparator comparator) throws NullPointerException,
            IllegalArgumentException;

    Element replace(Element element) throws NullPointerException;

    void dispose();

    int getSize();

    int getInMemorySize();

    int getOffHeapSize();

    int getOnDiskSize();

    int getTerracottaClusteredSize();

    long getInMemorySizeInBytes();

    long getOffHeapSizeInBytes();

    long getOnDiskSizeInBytes();

    Status getStatus();

    boolean containsKey(Object key);

    boolean containsKeyOnDisk(Object key);

    boolean containsKeyOffHeap(Object key);

    boolean containsKeyInMemory(Object key);

    void expireElements();

    void flush() throws IOException;

    boolean bufferFull();

    Policy getInMemoryEvictionPolicy();

    void setInMemoryEvictionPolicy(Policy policy);

    Object getInternalContext();

    ReadWriteLock getLock(Object key);

    void readLock();

    void readUnlock();

    void writeLock();

    void writeUnlock();

    Object getMBean();
}
