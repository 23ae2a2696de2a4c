// Stand-in for the host cache framework's type of the same name.
package net.sf.ehcache;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;

public interface Ehcache {

    String getName();

    CacheConfiguration getCacheConfiguration();

    RegisteredEventListeners getCacheEventNotificationService();

    CacheManager getCacheManager();
}
