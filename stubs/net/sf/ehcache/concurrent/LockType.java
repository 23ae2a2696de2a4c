// Stand-in for the host cache framework's type of the same name.
package net.sf.ehcache.concurrent;

public enum LockType {
    READ, WRITE
}
