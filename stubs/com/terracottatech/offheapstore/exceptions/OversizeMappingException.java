// Stand-in for the off-heap engine library: a mapping can't be stored, nothing being left to evict.
package com.terracottatech.offheapstore.exceptions;

public class OversizeMappingException extends RuntimeException {

    public OversizeMappingException(String message) {
        super(message);
    }
}
