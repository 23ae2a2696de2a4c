// Stand-in for the host cache framework's type of the same name.
package net.sf.ehcache;

import java.io.Serializable;

public class Element implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object key;
    private final Object value;
    private final int timeToLive;
    private final long creationTime = System.currentTimeMillis();

    public Element(Object key, Object value) {
        this(key, value, 0);
    }

    /**
     * @param timeToLive seconds from creation until the element expires; 0 means never
     */
    public Element(Object key, Object value, int timeToLive) {
        this.key = key;
        this.value = value;
        this.timeToLive = timeToLive;
    }

    public Serializable getKey() {
        return (Serializable) key;
    }

    public Object getObjectKey() {
        return key;
    }

    public Object getObjectValue() {
        return value;
    }

    public boolean isSerializable() {
        return (key == null || key instanceof Serializable) && (value == null || value instanceof Serializable);
    }

    public boolean isExpired() {
        return timeToLive > 0 && System.currentTimeMillis() - creationTime >= timeToLive * 1000L;
    }

    /**
     * Copies of one element, such as those read back from a store, are equal; an element made
     * later under the same key is not, unless it holds the same value made in the same millisecond.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Element)) {
            return false;
        }
        Element e = (Element) o;
        // Ehcache's Element.equals compares keys only; this stub also compares the value, the time
        // to live and the creation time.
        return creationTime == e.creationTime && timeToLive == e.timeToLive && equal(key, e.key) && equal(value, e.value);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return "[ key = " + key + ", value=" + value + ", timeToLive = " + timeToLive + ", creationTime = " + creationTime + " ]";
    }
}
