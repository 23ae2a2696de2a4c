// Stand-in for the host cache framework's type of the same name.
package net.sf.ehcache.config;

public class CacheConfiguration {

    public enum TransactionalMode {
        OFF, XA;

        public boolean isTransactional() {
            return this != OFF;
        }
    }

    private String name;
    private int maxElementsInMemory;
    private long maxMemoryOffHeapInBytes;
    private boolean overflowToDisk;
    private boolean diskPersistent;
    private TransactionalMode transactionalMode = TransactionalMode.OFF;
    private int diskAccessStripes = 1;
    private int diskSpoolBufferSizeMB = 30;
    private int maxElementsOnDisk;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // A null name is stored here, whereas Ehcache's setName throws IllegalArgumentException
        // for it.
        this.name = name;
    }

    public int getMaxElementsInMemory() {
        return maxElementsInMemory;
    }

    public void setMaxElementsInMemory(int maxElementsInMemory) {
        this.maxElementsInMemory = maxElementsInMemory;
    }

    public long getMaxMemoryOffHeapInBytes() {
        return maxMemoryOffHeapInBytes;
    }

    public void setMaxMemoryOffHeapInBytes(long maxMemoryOffHeapInBytes) {
        this.maxMemoryOffHeapInBytes = maxMemoryOffHeapInBytes;
    }

    public boolean isOverflowToDisk() {
        return overflowToDisk;
    }

    public void setOverflowToDisk(boolean overflowToDisk) {
        this.overflowToDisk = overflowToDisk;
    }

    public boolean isDiskPersistent() {
        return diskPersistent;
    }

    public void setDiskPersistent(boolean diskPersistent) {
        this.diskPersistent = diskPersistent;
    }

    public TransactionalMode getTransactionalMode() {
        return transactionalMode;
    }

    public void setTransactionalMode(TransactionalMode transactionalMode) {
        this.transactionalMode = transactionalMode;
    }

    public int getDiskAccessStripes() {
        return diskAccessStripes;
    }

    public void setDiskAccessStripes(int diskAccessStripes) {
        this.diskAccessStripes = diskAccessStripes;
    }

    public int getDiskSpoolBufferSizeMB() {
        return diskSpoolBufferSizeMB;
    }

    public void setDiskSpoolBufferSizeMB(int diskSpoolBufferSizeMB) {
        // Zero or less is kept as given here, whereas Ehcache falls back to its 30 MB default.
        this.diskSpoolBufferSizeMB = diskSpoolBufferSizeMB;
    }

    /**
     * @return the most elements the disk holds; 0 means unbounded
     */
    public int getMaxElementsOnDisk() {
        return maxElementsOnDisk;
    }

    public void setMaxElementsOnDisk(int maxElementsOnDisk) {
        this.maxElementsOnDisk = maxElementsOnDisk;
    }
}
