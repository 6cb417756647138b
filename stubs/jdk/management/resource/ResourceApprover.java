/* Stand-in for the Oracle JDK's jdk.management.resource.ResourceApprover (host API, not part of this project). */
package jdk.management.resource;

/**
 * Decides how much of a requested amount a {@link NotifyingMeter} grants; also told about releases.
 */
public interface ResourceApprover {
    long request(ResourceMeter meter, long previous, long amount, ResourceId id);
}
