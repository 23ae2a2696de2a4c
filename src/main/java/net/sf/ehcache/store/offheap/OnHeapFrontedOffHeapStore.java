package net.sf.ehcache.store.offheap;

import com.terracottatech.offheapstore.exceptions.OversizeMappingException;

import java.util.function.Supplier;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.store.MemoryStore;

/**
 * The on-heap memory store in front of the off-heap store. A write the off-heap area has no room
 * for makes room in its other segments and is tried again.
 */
public class OnHeapFrontedOffHeapStore extends FrontEndCacheTier<MemoryStore, OffHeapStore> {

    private final boolean noDiskBehind;

    /**
     * @param config the cache's configuration, which the stores it is given are already built from
     * @param noDiskBehind true where no disk store stands behind this tier: an element that can't be
     *                     made to fit then ends in a CacheException, where a disk would simply keep it
     */
    public OnHeapFrontedOffHeapStore(CacheConfiguration config, MemoryStore cache, OffHeapStore authority, boolean noDiskBehind) {
        super(cache, authority);
        this.noDiskBehind = noDiskBehind;
    }

    @Override
    protected <R> R store(Element element, Supplier<R> operation) {
        // Retries until a write succeeds; each OversizeMappingException first lets the authority
        // make room.
        while (true) {
            try {
                return super.store(element, operation);
            } catch (OversizeMappingException e) {
                try {
                    // A CacheException here means no room can be made for the element.
                    authority.handleOversizeMappingException(element);
                } catch (CacheException tooLarge) {
                    if (noDiskBehind) {
                        throw tooLarge;
                    }
                    // With a disk behind, the off-heap copy of the key is dropped instead, and the
                    // null makes put and replace report false.
                    authority.remove(element.getObjectKey());
                    return null;
                }
            }
        }
    }
}
