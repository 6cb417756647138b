/* Stand-in for WebLogic Server's weblogic.management.runtime.PartitionRuntimeMBean (host API, not part of this project): a partition on a running server. */
package weblogic.management.runtime;

import weblogic.management.PartitionLifeCycleException;

/**
 * A partition on a running server.
 */
public interface PartitionRuntimeMBean extends RuntimeMBean {

    /** States of a partition on a server. */
    enum State {
        SHUTDOWN, BOOTING, RUNNING, SHUTTING_DOWN;

        /** True if state (a state name, as life-cycle MBeans report it) is RUNNING. */
        public static boolean isRunning(String state) {
            return state != null && RUNNING.name().equalsIgnoreCase(state.trim());
        }
    }

    State getInternalState();

    /** True if configuration changes wait for a restart of the partition. */
    boolean isRestartRequired();

    ResourceManagerRuntimeMBean getResourceManagerRuntime();

    void setResourceManagerRuntime(ResourceManagerRuntimeMBean resourceManagerRuntime);

    /** Stops the partition at once. */
    void halt() throws PartitionLifeCycleException;
}
