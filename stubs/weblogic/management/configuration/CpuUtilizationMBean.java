/* Stand-in for WebLogic Server's weblogic.management.configuration.CpuUtilizationMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * The CPU-utilization resource of a resource manager.
 */
public interface CpuUtilizationMBean extends RCMResourceFairShareMBean {
}
