// Stand-in for the host cache framework's type of the same name: an in-memory eviction policy.
package net.sf.ehcache.store;

/**
 * Declares no methods, unlike Ehcache's Policy, which picks elements to evict.
 */
public interface Policy {
}
