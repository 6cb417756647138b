/* Stand-in for WebLogic Server's weblogic.management.runtime.ServerLifeCycleTaskRuntimeMBean (host API, not part of this project). */
package weblogic.management.runtime;

/**
 * A start or shutdown task of a server.
 */
public interface ServerLifeCycleTaskRuntimeMBean extends TaskRuntimeMBean {

    String getServerName();
}
