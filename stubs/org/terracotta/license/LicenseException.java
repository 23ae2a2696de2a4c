// Stand-in for the licence library's type of the same name.
package org.terracotta.license;

public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
