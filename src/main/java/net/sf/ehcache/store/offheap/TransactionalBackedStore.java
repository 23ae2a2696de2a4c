/*
 * Implements Store by forwarding each call, with the same arguments, to one FrontEndCacheTier, and
 * adds no state, locking or checks of its own. The tier's behaviour carries through unchanged:
 * reads fill its cache tier, keyed writes take its authority's per-key write lock, and counts come
 * from its authority.
 */
package net.sf.ehcache.store.offheap;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * The store of a transactional cache: it serves every operation from the tier it is given.
 */
public class TransactionalBackedStore implements Store {

    /**
     * Set once in the constructor. No null check is made, so a null tier surfaces as a
     * NullPointerException on the first call.
     */
    private final FrontEndCacheTier<?, ?> tier;

    public TransactionalBackedStore(FrontEndCacheTier<?, ?> tier) {
        this.tier = tier;
    }

    @Override
    public boolean put(Element element) throws CacheException {
        // Returns false, not an error, when the tier's store hook yields null for this element.
        return tier.put(element);
    }

    @Override
    public boolean putWithWriter(Element element, CacheWriterManager writerManager) throws CacheException {
        return tier.putWithWriter(element, writerManager);
    }

    @Override
    public Element get(Object key) {
        return tier.get(key);
    }

    @Override
    public Element getQuiet(Object key) {
        // The tier's getQuiet is its get, so a quiet read here also copies the element into the
        // tier's cache.
        return tier.getQuiet(key);
    }

    @Override
    public List<?> getKeys() {
        // Keys come from the tier's authority only.
        return tier.getKeys();
    }

    @Override
    public Element remove(Object key) {
        return tier.remove(key);
    }

    @Override
    public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
        return tier.removeWithWriter(key, writerManager);
    }

    @Override
    public void removeAll() throws CacheException {
        // The tier clears its authority and then its cache tier.
        tier.removeAll();
    }

    @Override
    public Element putIfAbsent(Element element) throws NullPointerException {
        return tier.putIfAbsent(element);
    }

    @Override
    public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
        return tier.removeElement(element, comparator);
    }

    @Override
    public boolean replace(Element old, Element element, ElementValueComparator comparator) throws NullPointerException, IllegalArgumentException {
        return tier.replace(old, element, comparator);
    }

    @Override
    public Element replace(Element element) throws NullPointerException {
        return tier.replace(element);
    }

    @Override
    public void dispose() {
        tier.dispose();
    }

    @Override
    public int getSize() {
        // This is the authority's count alone, whereas the per-location sizes below are sums over
        // both tiers.
        return tier.getSize();
    }

    @Override
    public int getInMemorySize() {
        return tier.getInMemorySize();
    }

    @Override
    public int getOffHeapSize() {
        return tier.getOffHeapSize();
    }

    @Override
    public int getOnDiskSize() {
        return tier.getOnDiskSize();
    }

    @Override
    public int getTerracottaClusteredSize() {
        return tier.getTerracottaClusteredSize();
    }

    @Override
    public long getInMemorySizeInBytes() {
        return tier.getInMemorySizeInBytes();
    }

    @Override
    public long getOffHeapSizeInBytes() {
        return tier.getOffHeapSizeInBytes();
    }

    @Override
    public long getOnDiskSizeInBytes() {
        return tier.getOnDiskSizeInBytes();
    }

    @Override
    public Status getStatus() {
        return tier.getStatus();
    }

    @Override
    public boolean containsKey(Object key) {
        return tier.containsKey(key);
    }

    @Override
    public boolean containsKeyOnDisk(Object key) {
        return tier.containsKeyOnDisk(key);
    }

    @Override
    public boolean containsKeyOffHeap(Object key) {
        return tier.containsKeyOffHeap(key);
    }

    @Override
    public boolean containsKeyInMemory(Object key) {
        return tier.containsKeyInMemory(key);
    }

    @Override
    public void expireElements() {
        // Runs the tier's two-stage pass: its authority first, then its cache tier.
        tier.expireElements();
    }

    @Override
    public void flush() throws IOException {
        tier.flush();
    }

    @Override
    public boolean bufferFull() {
        return tier.bufferFull();
    }

    @Override
    public Policy getInMemoryEvictionPolicy() {
        // Reads and sets the policy of the tier's cache tier, not its authority's.
        return tier.getInMemoryEvictionPolicy();
    }

    @Override
    public void setInMemoryEvictionPolicy(Policy policy) {
        tier.setInMemoryEvictionPolicy(policy);
    }

    @Override
    public Object getInternalContext() {
        return tier.getInternalContext();
    }

    @Override
    public ReadWriteLock getLock(Object key) {
        // Returns the authority's lock for the key, the same lock the tier's get and writes hold.
        return tier.getLock(key);
    }

    @Override
    public void readLock() {
        // Whole-store locking is delegated to the tier's authority.
        tier.readLock();
    }

    @Override
    public void readUnlock() {
        tier.readUnlock();
    }

    @Override
    public void writeLock() {
        tier.writeLock();
    }

    @Override
    public void writeUnlock() {
        tier.writeUnlock();
    }

    @Override
    public Object getMBean() {
        return tier.getMBean();
    }
}
