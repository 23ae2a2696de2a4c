// Stand-in for the host cache framework's type of the same name.
package net.sf.ehcache.store;

import net.sf.ehcache.Element;

public interface ElementValueComparator {

    /**
     * @param e1 an element, or null
     * @param e2 an element, or null
     */
    boolean equals(Element e1, Element e2);
}
