/* Stand-in for the Oracle JDK's jdk.management.resource.ResourceId (host API, not part of this project). */
package jdk.management.resource;

/**
 * Identifies the resource a consumption is made for, and how accurate its report is.
 */
public interface ResourceId {
    ResourceAccuracy getAccuracy();
}
