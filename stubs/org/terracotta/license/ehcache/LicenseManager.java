// Stand-in for the licence library's type of the same name. No licence exists here: it always refuses.
package org.terracotta.license.ehcache;

import net.sf.ehcache.CacheManager;

import org.terracotta.license.LicenseException;

public final class LicenseManager {

    private LicenseManager() {
    }

    public static void verifyOffHeapUsage(CacheManager cacheManager) throws LicenseException {
        throw new LicenseException("No off-heap licence is installed.");
    }
}
