// Stand-in for the host cache framework's type of the same name: a cache's event listeners.
package net.sf.ehcache.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.Element;

public class RegisteredEventListeners {

    private final List<CacheEventListener> listeners = new CopyOnWriteArrayList<CacheEventListener>();

    public void registerListener(CacheEventListener listener) {
        listeners.add(listener);
    }

    public boolean hasCacheEventListeners() {
        return !listeners.isEmpty();
    }

    /**
     * @param remoteEvent whether the expiry happened in another node; no listener here tells them apart
     */
    public void notifyElementExpiry(Element element, boolean remoteEvent) {
        for (CacheEventListener listener : listeners) {
            // Ehcache's listeners also receive the cache.
            listener.notifyElementExpired(element);
        }
    }

    /**
     * @param remoteEvent whether the eviction happened in another node; no listener here tells them apart
     */
    public void notifyElementEvicted(Element element, boolean remoteEvent) {
        for (CacheEventListener listener : listeners) {
            listener.notifyElementEvicted(element);
        }
    }
}
