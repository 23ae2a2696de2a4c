package net.sf.ehcache.store.offheap.portability;

import com.terracottatech.offheapstore.storage.portability.Portability;

import java.nio.ByteBuffer;

import net.sf.ehcache.Element;

/**
 * Encodes an element, with its key, value and times, by Java serialization.
 */
public class EhcacheElementPortability implements Portability<Element> {

  @Override
  public ByteBuffer encode(Element element) {
    // Shares the key encoder's serialization; an element whose key or value can't be serialized
    // raises CacheException.
    return EhcacheKeyPortability.serialize(element);
  }

  @Override
  public Element decode(ByteBuffer buffer) {
    return (Element) EhcacheKeyPortability.deserialize(buffer);
  }
}
