/* Stand-in for the Oracle JDK's jdk.management.resource.ResourceAccuracy (host API, not part of this project). */
package jdk.management.resource;

/**
 * How accurate a reported consumption is, from least to most accurate.
 */
public enum ResourceAccuracy {
    LOW, HIGH, HIGHEST
}
