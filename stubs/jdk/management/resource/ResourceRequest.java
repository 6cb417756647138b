/* Stand-in for the Oracle JDK's jdk.management.resource.ResourceRequest (host API, not part of this project). */
package jdk.management.resource;

/**
 * Something a consumption can be requested from.
 */
public interface ResourceRequest {
    /**
     * Requests an amount (negative: release) of the resource.
     * @return the amount granted
     */
    long request(long amount, ResourceId id);
}
