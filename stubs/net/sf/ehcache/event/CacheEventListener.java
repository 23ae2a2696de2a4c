// Stand-in for the host cache framework's type of the same name.
package net.sf.ehcache.event;

import net.sf.ehcache.Element;

public interface CacheEventListener {

    void notifyElementExpired(Element element);

    void notifyElementEvicted(Element element);
}
