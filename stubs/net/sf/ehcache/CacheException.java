// Stand-in for the host cache framework's type of the same name.
package net.sf.ehcache;

public class CacheException extends RuntimeException {

    public CacheException(String message) {
        super(message);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
