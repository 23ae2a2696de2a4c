package net.sf.ehcache.store.offheap;

import net.sf.ehcache.store.offheap.disk.OffHeapDiskStore;

/**
 * The on-heap and off-heap tiers in front of a disk store that holds every element.
 */
public class DiskBackedOffHeapStore extends FrontEndCacheTier<OnHeapFrontedOffHeapStore, OffHeapDiskStore> {

    /**
     * The off-heap tier is only a cache here; every write goes to the disk store as the authority.
     */
    public DiskBackedOffHeapStore(OnHeapFrontedOffHeapStore cache, OffHeapDiskStore authority) {
        super(cache, authority);
    }
}
