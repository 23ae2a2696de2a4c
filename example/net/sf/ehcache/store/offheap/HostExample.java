package net.sf.ehcache.store.offheap;

import java.io.File;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.store.Store;

/**
 * Does the host's part: sets up a cache, asks OffHeapStore.create for its store, and puts and gets
 * two elements through it. Without an off-heap licence, create refuses.
 */
public class HostExample {

    public static void main(String[] args) {
        CacheConfiguration config = new CacheConfiguration();
        config.setName("example");
        config.setMaxElementsInMemory(100);
        // 16 * 1024 * 1024 is 16,777,216 bytes, 16 MB of off-heap space.
        config.setMaxMemoryOffHeapInBytes(16 * 1024 * 1024);
        config.setOverflowToDisk(true);
        String diskPath = new File(System.getProperty("java.io.tmpdir"), "offheap-example").getPath();
        Store store;
        try {
            // A refusal comes as a CacheException before any store exists, so the example returns
            // with nothing to dispose.
            store = OffHeapStore.create(new Cache(config), diskPath);
        } catch (CacheException e) {
            System.out.println("OffHeapStore.create refused: " + e.getMessage());
            return;
        }
        store.put(new Element("one", 1));
        store.put(new Element("two", 2));
        System.out.println(store.get("one"));
        System.out.println(store.get("two"));
        // Only a store that create returned reaches this point to be disposed.
        store.dispose();
    }
}
