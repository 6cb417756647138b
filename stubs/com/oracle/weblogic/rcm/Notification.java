/* Stand-in for WebLogic Server's com.oracle.weblogic.rcm.Notification (host API, not part of this project). */
package com.oracle.weblogic.rcm;

import javax.rcm.ResourceDomain;

/**
 * Told after every consumption or release in a resource domain it is added to.
 */
public interface Notification {

    void postConsume(ResourceDomain domain, long previousUsage, long currentUsage);

    /** Told when added to a domain wrapper; a notification that needs the wrapper overrides it. */
    default void setResourceDomainWrapper(ResourceDomainWrapper wrapper) {
    }

    /** Told when removed from its domain wrapper, or when the domain is terminated. */
    default void unsetResourceDomainWrapper() {
    }
}
