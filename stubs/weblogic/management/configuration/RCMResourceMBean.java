/* Stand-in for WebLogic Server's weblogic.management.configuration.RCMResourceMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * A resource metered by a resource manager, with the triggers that act on its usage.
 */
public interface RCMResourceMBean extends ConfigurationMBean {

    /** The resource type: "FileOpen", "CpuUtilization", "HeapRetained" or "ActiveThreads". */
    String getType();

    TriggerMBean[] getTriggers();
}
