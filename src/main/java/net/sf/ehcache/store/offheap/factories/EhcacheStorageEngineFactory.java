/*
 * Supplies off-heap buffer storage engines that all draw pages of one fixed size from the same
 * page source, storing keys and elements through the Ehcache portability classes.
 */
package net.sf.ehcache.store.offheap.factories;

import com.terracottatech.offheapstore.paging.PageSource;
import com.terracottatech.offheapstore.storage.OffHeapBufferStorageEngine;
import com.terracottatech.offheapstore.storage.StorageEngine;
import com.terracottatech.offheapstore.storage.StorageEngineFactory;

import java.io.Serializable;

import net.sf.ehcache.Element;
import net.sf.ehcache.store.offheap.portability.EhcacheElementPortability;
import net.sf.ehcache.store.offheap.portability.EhcacheKeyPortability;

/**
 * Storage engine factory for Ehcache producing off-heap buffer storage engines
 * using the Ehcache key and element portabilities.
 *
 */
public class EhcacheStorageEngineFactory implements StorageEngineFactory<Serializable, Element> {

    private final PageSource source;
    private final int pageSize;

    public EhcacheStorageEngineFactory(PageSource source, int pageSize) {
        this.source = source;
        this.pageSize = pageSize;
    }

    @Override
    public StorageEngine<Serializable, Element> newInstance() {
        // Each call builds a separate engine with fresh key and element portability instances;
        // only the page source and the page size are shared between engines.
        return new OffHeapBufferStorageEngine<Serializable, Element>(source, pageSize, new EhcacheKeyPortability(), new EhcacheElementPortability());
    }

}
