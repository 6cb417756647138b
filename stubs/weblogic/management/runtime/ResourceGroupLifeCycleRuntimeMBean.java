/* Stand-in for WebLogic Server's weblogic.management.runtime.ResourceGroupLifeCycleRuntimeMBean (host API, not part of this project): starts and stops one resource group. */
package weblogic.management.runtime;

/**
 * The life cycle of one resource group of a partition.
 */
public interface ResourceGroupLifeCycleRuntimeMBean extends RuntimeMBean {

    ResourceGroupLifeCycleTaskRuntimeMBean start();

    ResourceGroupLifeCycleTaskRuntimeMBean shutdown();

    ResourceGroupLifeCycleTaskRuntimeMBean shutdown(int timeout, boolean ignoreSessions);

    ResourceGroupLifeCycleTaskRuntimeMBean shutdown(int timeout, boolean ignoreSessions, boolean waitForAllSessions);

    ResourceGroupLifeCycleTaskRuntimeMBean[] getTasks();
}
