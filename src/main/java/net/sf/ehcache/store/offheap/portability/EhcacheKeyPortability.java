/*
 * Turns keys, and through the shared static helpers also elements, into ByteBuffers with
 * ObjectOutputStream and back with ObjectInputStream. Both directions wrap failures in
 * CacheException.
 */
package net.sf.ehcache.store.offheap.portability;

import com.terracottatech.offheapstore.storage.portability.Portability;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

import net.sf.ehcache.CacheException;

/**
 * Encodes a key by Java serialization.
 */
public class EhcacheKeyPortability implements Portability<Serializable> {

  @Override
  public ByteBuffer encode(Serializable key) {
    return serialize(key);
  }

  @Override
  public Serializable decode(ByteBuffer buffer) {
    return (Serializable) deserialize(buffer);
  }

  static ByteBuffer serialize(Object object) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      ObjectOutputStream output = new ObjectOutputStream(bytes);
      output.writeObject(object);
      // Closing flushes the stream's buffered bytes into the array before toByteArray reads it.
      output.close();
    } catch (IOException e) {
      throw new CacheException("Could not serialize " + object, e);
    }
    return ByteBuffer.wrap(bytes.toByteArray());
  }

  static Object deserialize(ByteBuffer buffer) {
    // Copies the bytes from the buffer's position to its limit, which leaves the caller's buffer
    // positioned at its limit.
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    try {
      return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
    } catch (IOException e) {
      throw new CacheException("Could not deserialize", e);
    } catch (ClassNotFoundException e) {
      throw new CacheException("Could not deserialize", e);
    }
  }
}
