/* Stand-in for WebLogic Server's weblogic.management.configuration.HeapRetainedMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * The retained-heap resource of a resource manager.
 */
public interface HeapRetainedMBean extends RCMResourceFairShareMBean {
}
