// Stand-in for the host cache framework's type of the same name.
package net.sf.ehcache;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;

public class Cache implements Ehcache {

    private final CacheConfiguration configuration;
    private final RegisteredEventListeners listeners = new RegisteredEventListeners();
    /**
     * Each cache gets its own manager here, whereas Ehcache returns null until a manager adds the
     * cache.
     */
    private final CacheManager cacheManager = new CacheManager();

    public Cache(CacheConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String getName() {
        return configuration.getName();
    }

    @Override
    public CacheConfiguration getCacheConfiguration() {
        return configuration;
    }

    @Override
    public RegisteredEventListeners getCacheEventNotificationService() {
        return listeners;
    }

    @Override
    public CacheManager getCacheManager() {
        return cacheManager;
    }
}
