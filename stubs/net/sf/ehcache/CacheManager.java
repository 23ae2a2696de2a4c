// Stand-in for the host cache framework's type of the same name: the manager a cache belongs to.
package net.sf.ehcache;

public class CacheManager {
}
