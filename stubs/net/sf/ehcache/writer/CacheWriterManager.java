// Stand-in for the host cache framework's type of the same name.
package net.sf.ehcache.writer;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.Element;

/**
 * Declares only put and remove; Ehcache's interface also has init and dispose.
 */
public interface CacheWriterManager {

    void put(Element element);

    void remove(CacheEntry entry);
}
