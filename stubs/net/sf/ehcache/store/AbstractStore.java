// Stand-in for the host cache framework's type of the same name.
package net.sf.ehcache.store;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;

public abstract class AbstractStore implements Store {

    /**
     * A store that can make no room for an element it can't hold says so.
     */
    public void handleOversizeMappingException(Element element) {
        throw new CacheException("The element '" + element + "' is too large to be stored in this store.");
    }
}
