// Stand-in for the host cache framework's type of the same name.
package net.sf.ehcache.concurrent;

public interface Sync {

    void lock(LockType type);

    void unlock(LockType type);
}
