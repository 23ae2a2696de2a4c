// Stand-in for the host cache framework's type of the same name.
package net.sf.ehcache.concurrent;

import java.util.concurrent.TimeoutException;

public interface CacheLockProvider {

    Sync getSyncForKey(Object key);

    Sync[] getAndWriteLockAllSyncForKeys(Object... keys);

    Sync[] getAndWriteLockAllSyncForKeys(long timeout, Object... keys) throws TimeoutException;

    void unlockWriteLockForAllKeys(Object... keys);
}
