/* Stand-in for WebLogic Server's weblogic.management.runtime.ServerLifeCycleRuntimeMBean (host API, not part of this project): starts and stops one server. */
package weblogic.management.runtime;

/**
 * The life cycle of one server of the domain.
 */
public interface ServerLifeCycleRuntimeMBean extends RuntimeMBean {

    String getState();

    ServerLifeCycleTaskRuntimeMBean start();

    ServerLifeCycleTaskRuntimeMBean shutdown();

    ServerLifeCycleTaskRuntimeMBean[] getTasks();
}
