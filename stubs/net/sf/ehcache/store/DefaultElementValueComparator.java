// Stand-in for the host cache framework's type of the same name: the comparator a cache hands its store.
package net.sf.ehcache.store;

import net.sf.ehcache.Element;

public class DefaultElementValueComparator implements ElementValueComparator {

    @Override
    public boolean equals(Element e1, Element e2) {
        if (e1 == null || e2 == null) {
            return e1 == e2;
        }
        Object v1 = e1.getObjectValue();
        return v1 == null ? e2.getObjectValue() == null : v1.equals(e2.getObjectValue());
    }
}
