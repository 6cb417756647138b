/* Stand-in for WebLogic Server's weblogic.management.configuration.ResourceManagerMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * A resource manager: the resources it meters, each with its triggers, and its restart-loop protection.
 */
public interface ResourceManagerMBean extends ConfigurationMBean {

    FileOpenMBean getFileOpen();

    CpuUtilizationMBean getCpuUtilization();

    HeapRetainedMBean getHeapRetained();

    RestartLoopProtectionMBean getRestartLoopProtection();
}
