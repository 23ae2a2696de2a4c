/*
 * Builds and manages a disk store whose entries survive restarts: a data file holds the off-heap
 * map, and a separate index file holds a timestamp followed by the map's persisted state. The
 * static create method checks or creates the store directory, derives both file names from the
 * cache name, and then either recovers the existing files or starts an empty store. Recovery
 * trusts the index only if its timestamp is no more than one second older than the data file's
 * last modification; otherwise, or on any read failure, it falls back to a new store. flush and
 * dispose write the index after flushing the map, so a cleanly stopped store leaves an index that
 * passes that check.
 */
package net.sf.ehcache.store.offheap.disk.persistent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.offheap.configuration.DerivedDiskConfiguration;
import net.sf.ehcache.store.offheap.disk.EhcachePersistentConcurrentOffHeapClockCache;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An off-heap disk store with persistence and recovery features
 *
 */
public class OffHeapPersistentDiskStore extends OffHeapDiskStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(OffHeapPersistentDiskStore.class);

    /**
     * Index file rewritten by persist on each flush and on dispose; it is read back only by
     * recoverExisting when a store is built over the same directory.
     */
    private final File indexFile;


    /**
     * Creates a persistence-aware on-disk store from the given cache
     *
     * @param cache underlying cache
     * @param diskStorePath path to persistent files
     * @return a new persistence-aware disk store
     */
    public static OffHeapPersistentDiskStore create(Ehcache cache, String diskStorePath) {
        if (diskStorePath == null) {
            throw new CacheException(cache.getName() + " Cache: Could not create disk store. " +
                    "This CacheManager configuration does not allow creation of DiskStores. " +
                    "If you wish to create DiskStores, please configure a diskStore path.");
        }
        File diskPath = new File(diskStorePath);
        // An existing plain file at this path is rejected; a missing directory is created together
        // with its parents, and failing to create it is fatal.
        if (diskPath.exists() && !diskPath.isDirectory()) {
            throw new CacheException("Store directory \"" + diskPath.getAbsolutePath() + "\" exists and is not a directory.");
        } else {
            if (!diskPath.exists()) {
                if (!diskPath.mkdirs()) {
                    throw new CacheException("Could not create cache directory \"" + diskPath.getAbsolutePath() + "\".");
                }
            }
        }
        // Slashes in the cache name would act as directory separators, so they are replaced: a
        // cache named "a/b" uses a_b.data and a_b.index directly inside the store directory.
        File dataFile = new File(diskPath, cache.getName().replace('/', '_') + ".data");
        File indexFile = new File(diskPath, cache.getName().replace('/', '_') + ".index");
        try {
            // Existing files under an automatically created directory are not recovered; a new
            // empty store is built over the same file names instead.
            if (diskPath.getAbsolutePath().contains("ehcache_auto_created")) {
                LOGGER.warn("Data in persistent disk stores is ignored for stores from automatically created directories " +
                        "(they start with ehcache_auto_created).\nRemove diskPersistent or resolve the conflicting disk paths " +
                        "in cache configuration.\nDeleting data file " + dataFile.getAbsolutePath());
                return createNew(cache, dataFile, indexFile);
            } else if (dataFile.isFile() && indexFile.isFile()) {
                return recoverExisting(cache, dataFile, indexFile);
            } else {
                LOGGER.debug("Missing data and/or index file for {}.  Creating a new empty store.", cache.getName());
                return createNew(cache, dataFile, indexFile);
            }
        } catch (IOException e) {
            // An IOException from either path surfaces here as a CacheException, including one
            // thrown by the fallback createNew inside recoverExisting.
            throw new CacheException("Failed to create disk store", e);
        }
    }

    /**
     * Builds a fresh map over the data file, using a disk configuration derived from the cache
     * name and its configured off-heap byte limit. The map is wrapped in a store that shares the
     * cache's event listeners.
     */
    private static OffHeapPersistentDiskStore createNew(Ehcache cache, File dataFile, File indexFile) throws IOException {
        CacheConfiguration config = cache.getCacheConfiguration();
        EhcachePersistentConcurrentOffHeapClockCache map = EhcachePersistentConcurrentOffHeapClockCache.create(
                dataFile, cache.getCacheEventNotificationService(), config,
                new DerivedDiskConfiguration(cache.getName(), config.getMaxMemoryOffHeapInBytes()));
        return new OffHeapPersistentDiskStore(dataFile, indexFile, map, cache.getCacheEventNotificationService());
    }

    private static OffHeapPersistentDiskStore recoverExisting(Ehcache cache, File dataFile, File indexFile) throws IOException {
        try {
            FileInputStream indexInput = new FileInputStream(indexFile);
            try {
                ObjectInputStream input = new ObjectInputStream(indexInput);
                // The first value in the index is the timestamp that persist wrote before the map
                // state, so reading it leaves the stream positioned at that state for recover
                // below.
                long dataTimestampFromIndex = input.readLong();

                long dataTimestampFromFile = dataFile.lastModified();

                // A positive delta means the data file changed after the index was written.
                // Example: an index stamped at 5000 ms with data modified at 5400 gives 400, which
                // is recovered; data modified at 6500 gives 1500, which exceeds the one-second
                // tolerance and yields a new store.
                long delta = dataTimestampFromFile - dataTimestampFromIndex;

                if (delta < 0) {
                    LOGGER.info("The index for data file {} is more recent than the data file itself by {}ms : this is harmless.",
                            dataFile.getName(), -delta);
                } else if (delta > TimeUnit.SECONDS.toMillis(1L)) {
                    LOGGER.warn("The index for data file {} is out of date by {}ms, probably due to an unclean shutdown. " +
                            "Creating a new empty store.", dataFile.getName(), delta);
                    // Returning here still runs the finally block, so the index stream is closed
                    // before the caller gets the new store.
                    return createNew(cache, dataFile, indexFile);
                } else {
                    if (delta > 0) {
                        LOGGER.info("The index for data file {} is out of date by {}ms, assuming this small delta is a result of the " +
                                "OS/filesystem.", dataFile.getName(), delta);
                    }
                }

                CacheConfiguration config = cache.getCacheConfiguration();
                // The same ObjectInputStream is passed on, so the map is rebuilt from the state
                // that follows the timestamp.
                EhcachePersistentConcurrentOffHeapClockCache map = EhcachePersistentConcurrentOffHeapClockCache.recover(
                        input, dataFile, cache.getCacheEventNotificationService(), config,
                        new DerivedDiskConfiguration(cache.getName(), config.getMaxMemoryOffHeapInBytes()));
                return new OffHeapPersistentDiskStore(dataFile, indexFile, map, cache.getCacheEventNotificationService());
            } finally {
                indexInput.close();
            }
        } catch (IOException e) {
            // Any IOException during reading or recovery, not only a corrupt index, leads to a new
            // store over the same files. The index stream has already been closed by the finally
            // block at this point.
            LOGGER.debug("Index file was corrupt. Deleting data file " + dataFile.getAbsolutePath());
            return createNew(cache, dataFile, indexFile);
        }
    }

    public OffHeapPersistentDiskStore(File dataFile, File indexFile,
                                      EhcachePersistentConcurrentOffHeapClockCache map, RegisteredEventListeners eventService) {
        super(dataFile, map, eventService);
        this.indexFile = indexFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void dispose() {
        // Only the first call made from the alive state does the work; later or concurrent calls
        // find the status already changed and return without touching the closed map.
        if (this.status.compareAndSet(Status.STATUS_ALIVE, Status.STATUS_SHUTDOWN)) {
            try {
                // The order matters. The map is flushed before persist stamps the index, so the
                // index time is taken after the flushed data is written, and the map is closed
                // only after its state has been saved.
                map.flush();
                persist();
                map.close();
            } catch (IOException e) {
                throw new CacheException("Failed to cleanly dispose the disk store", e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void flush() throws IOException {
        // Uses the same flush-then-persist order as dispose but leaves the store open.
        map.flush();
        persist();
    }

    /**
     * Truncates and rewrites the whole index, writing the timestamp first and then the map's own
     * state, in the order recoverExisting reads them. It is entered from the synchronized flush
     * and dispose, which already hold the same monitor.
     */
    private synchronized void persist() throws IOException {
        ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(indexFile));
        try {
            output.writeLong(System.currentTimeMillis());
            map.persist(output);
        } finally {
            output.close();
        }
    }

}
