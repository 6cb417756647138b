/* Stand-in for WebLogic Server's com.oracle.weblogic.rcm.ResourceDomainWrapperFactory (host API, not part of
   this project). */
package com.oracle.weblogic.rcm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.rcm.ResourceAttributes;

/**
 * Creates, finds and terminates resource domains by name. Each domain "X" comes with its twin "X-system", which
 * accounts for the system work done for a partition when system accounting is on.
 */
public final class ResourceDomainWrapperFactory {
    private static final String SYSTEM_SUFFIX = "-system";
    private static final Map<String, ResourceDomainWrapper> DOMAINS = new ConcurrentHashMap<>();

    private ResourceDomainWrapperFactory() {
    }

    /** Returns the live domain of that name, creating it (and its "-system" twin) if there is none. */
    public static ResourceDomainWrapper newDomain(ResourceAttributes attributes, String name) {
        if (!name.endsWith(SYSTEM_SUFFIX)) {
            DOMAINS.computeIfAbsent(name + SYSTEM_SUFFIX, n -> new ResourceDomainWrapper(attributes, n));
        }
        return DOMAINS.computeIfAbsent(name, n -> new ResourceDomainWrapper(attributes, n));
    }

    /** The live domain of that name, or null. */
    public static ResourceDomainWrapper lookup(String name) {
        return DOMAINS.get(name);
    }

    /** Terminates the domain (and its "-system" twin) and forgets it. */
    public static void terminateDomain(String name) {
        ResourceDomainWrapper domain = DOMAINS.remove(name);
        if (domain != null) {
            domain.terminate();
        }
        if (!name.endsWith(SYSTEM_SUFFIX)) {
            terminateDomain(name + SYSTEM_SUFFIX);
        }
    }
}
