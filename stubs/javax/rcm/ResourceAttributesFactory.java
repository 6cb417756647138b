/* Stand-in for the JSR-284 javax.rcm.ResourceAttributesFactory (host API, not part of this project). */
package javax.rcm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the resource attributes known to the engine, by name.
 */
public final class ResourceAttributesFactory {
    private static final Map<String, ResourceAttributes> REGISTERED = new ConcurrentHashMap<>();

    private ResourceAttributesFactory() {
    }

    /** @throws IllegalArgumentException if attributes of that name are registered already */
    public static void register(ResourceAttributes attributes) {
        if (REGISTERED.putIfAbsent(attributes.getName(), attributes) != null) {
            throw new IllegalArgumentException("Resource attributes already registered: " + attributes.getName());
        }
    }

    public static ResourceAttributes[] getRegistered() {
        return REGISTERED.values().toArray(new ResourceAttributes[0]);
    }
}
