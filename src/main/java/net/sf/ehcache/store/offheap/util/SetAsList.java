/*
 * get(i) walks the set's iterator, costing i+1 steps; iterator() and size() come straight from the
 * set.
 */
package net.sf.ehcache.store.offheap.util;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * A read-only list view of a set, in the set's iteration order.
 */
public class SetAsList<T> extends AbstractList<T> {

  private final Set<T> set;

  public SetAsList(Set<? extends T> set) {
    // The unmodifiable wrapper stops removal through the list's iterator.
    this.set = Collections.unmodifiableSet(set);
  }

  @Override
  public T get(int index) {
    int i = 0;
    for (T element : set) {
      if (i++ == index) {
        return element;
      }
    }
    // Reached for negative indexes and for indexes at or past size.
    throw new IndexOutOfBoundsException("Index: " + index);
  }

  @Override
  public Iterator<T> iterator() {
    return set.iterator();
  }

  @Override
  public int size() {
    return set.size();
  }
}
