// Stand-in for the host cache framework's type of the same name.
package net.sf.ehcache;

public class CacheEntry {

    private final Object key;
    private final Element element;

    public CacheEntry(Object key, Element element) {
        this.key = key;
        this.element = element;
    }

    public Object getKey() {
        return key;
    }

    public Element getElement() {
        return element;
    }
}
