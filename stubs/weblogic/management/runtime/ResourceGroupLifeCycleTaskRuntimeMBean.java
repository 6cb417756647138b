/* Stand-in for WebLogic Server's weblogic.management.runtime.ResourceGroupLifeCycleTaskRuntimeMBean (host API, not part of this project). */
package weblogic.management.runtime;

/**
 * A life-cycle task of a resource group.
 */
public interface ResourceGroupLifeCycleTaskRuntimeMBean extends TaskRuntimeMBean {

    String getResourceGroupName();
}
