// Stand-in for the host cache framework's type of the same name.
package net.sf.ehcache.concurrent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriteLockSync implements Sync {

    private final ReentrantReadWriteLock lock;

    public ReadWriteLockSync(ReentrantReadWriteLock lock) {
        this.lock = lock;
    }

    @Override
    public void lock(LockType type) {
        lockFor(type).lock();
    }

    @Override
    public void unlock(LockType type) {
        lockFor(type).unlock();
    }

    private Lock lockFor(LockType type) {
        return type == LockType.READ ? lock.readLock() : lock.writeLock();
    }
}
