/* Stand-in for the Oracle JDK's jdk.management.resource.ResourceMeter (host API, not part of this project). */
package jdk.management.resource;

/**
 * Counts the consumption of one resource type in a resource context.
 */
public interface ResourceMeter {
    ResourceType getType();

    /** Current value: consumed minus released. */
    long getValue();

    /** Sum of all amounts granted so far (releases not subtracted). */
    long getAllocated();
}
