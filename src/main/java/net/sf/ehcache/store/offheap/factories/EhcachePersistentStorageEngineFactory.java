package net.sf.ehcache.store.offheap.factories;

import com.terracottatech.offheapstore.disk.paging.MappedPageSource;
import com.terracottatech.offheapstore.disk.persistent.PersistentStorageEngineFactory;
import com.terracottatech.offheapstore.disk.storage.FileBackedStorageEngine;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.Element;
import net.sf.ehcache.store.offheap.portability.EhcacheElementPortability;
import net.sf.ehcache.store.offheap.portability.EhcacheKeyPortability;

/**
 * Makes the file-backed storage engines of a disk map, handing them round the writer threads of
 * the access stripes.
 */
public class EhcachePersistentStorageEngineFactory implements PersistentStorageEngineFactory<Serializable, Element> {

    private final MappedPageSource source;
    private final ExecutorService[] writers;
    private final List<FileBackedStorageEngine<Serializable, Element>> engines =
        new CopyOnWriteArrayList<FileBackedStorageEngine<Serializable, Element>>();

    public EhcachePersistentStorageEngineFactory(MappedPageSource source, int pageSize, int accessStripes) {
        this(source, pageSize, accessStripes, true);
    }

    /**
     * The file engines append each mapping whole, so the page size is not used; nor is bootstrap,
     * since a recovered engine is set up as a new one and filled by the map's bootstrap.
     */
    public EhcachePersistentStorageEngineFactory(MappedPageSource source, int pageSize, int accessStripes, boolean bootstrap) {
        this.source = source;
        // accessStripes must be at least 1: with none, newInstance divides by zero.
        this.writers = new ExecutorService[accessStripes];
        for (int i = 0; i < accessStripes; i++) {
            // One daemon thread a stripe keeps the writes of each engine in order; it ends when idle.
            ThreadPoolExecutor writer = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
                Thread thread = new Thread(r, "disk store writer");
                // A daemon, so a writer thread does not keep the JVM running.
                thread.setDaemon(true);
                return thread;
            });
            writer.allowCoreThreadTimeOut(true);
            writers[i] = writer;
        }
    }

    @Override
    public FileBackedStorageEngine<Serializable, Element> newInstance() {
        // Round robin by engines made so far: with 4 stripes, the fifth engine shares the first
        // engine's writer.
        FileBackedStorageEngine<Serializable, Element> engine = new FileBackedStorageEngine<Serializable, Element>(
            source, writers[engines.size() % writers.length], new EhcacheKeyPortability(), new EhcacheElementPortability());
        // Engines are never dropped from the list, so the total counts every engine made here.
        engines.add(engine);
        return engine;
    }

    /**
     * @return the writes waiting in the queues of every engine made here
     */
    public long getTotalQueueSize() {
        long size = 0;
        for (FileBackedStorageEngine<Serializable, Element> engine : engines) {
            size += engine.getQueueSize();
        }
        return size;
    }
}
