package net.sf.ehcache.store.offheap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.store.Store;

/**
 * Caches for the tests, and a listener that records what it hears and, when given a store,
 * empties it on the first expiry it hears of.
 */
final class Caches implements CacheEventListener {

    final List<Element> expired = new CopyOnWriteArrayList<Element>();
    final List<Element> evicted = new CopyOnWriteArrayList<Element>();
    Store removeAllOnExpiry;

    /**
     * Off-heap size is in bytes; the on-heap store is capped at 100 elements.
     */
    static Cache cache(String name, long offHeapBytes) {
        CacheConfiguration config = new CacheConfiguration();
        config.setName(name);
        config.setMaxElementsInMemory(100);
        config.setMaxMemoryOffHeapInBytes(offHeapBytes);
        return new Cache(config);
    }

    static Caches listen(Cache cache) {
        Caches listener = new Caches();
        cache.getCacheEventNotificationService().registerListener(listener);
        return listener;
    }

    /**
     * Puts two elements that live a second into the store, waits until they expire and runs an
     * expiry pass in which the first expiry heard of empties the store.
     */
    static Caches expireWhileEmptying(Cache cache, Store store) throws InterruptedException {
        Caches events = listen(cache);
        events.removeAllOnExpiry = store;
        store.put(new Element("a", 1, 1));
        store.put(new Element("b", 2, 1));
        // 1100 ms: 100 ms past one second.
        Thread.sleep(1100);
        store.expireElements();
        return events;
    }

    @Override
    public void notifyElementExpired(Element element) {
        expired.add(element);
        // Unset by listen, so a listener made there only records.
        if (removeAllOnExpiry != null) {
            // Runs on every expiry heard; once the store is empty no more expiries come, so the
            // expiry test hears one.
            removeAllOnExpiry.removeAll();
        }
    }

    @Override
    public void notifyElementEvicted(Element element) {
        evicted.add(element);
    }
}
