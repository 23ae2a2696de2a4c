// Stand-in for the host cache framework's type of the same name.
package net.sf.ehcache;

public enum Status {
    STATUS_UNINITIALISED, STATUS_ALIVE, STATUS_SHUTDOWN
}
