/* Stand-in for WebLogic Server's weblogic.management.runtime.PartitionLifeCycleRuntimeMBean (host API, not part of this project): starts and stops one partition. */
package weblogic.management.runtime;

import weblogic.management.configuration.TargetMBean;

/**
 * The life cycle of one partition across its targets.
 */
public interface PartitionLifeCycleRuntimeMBean extends RuntimeMBean {

    String getState();

    PartitionLifeCycleTaskRuntimeMBean start();

    PartitionLifeCycleTaskRuntimeMBean boot();

    PartitionLifeCycleTaskRuntimeMBean boot(TargetMBean[] targets);

    PartitionLifeCycleTaskRuntimeMBean shutdown();

    PartitionLifeCycleTaskRuntimeMBean shutdown(int timeout, boolean ignoreSessions);

    PartitionLifeCycleTaskRuntimeMBean shutdown(int timeout, boolean ignoreSessions, boolean waitForAllSessions);

    PartitionLifeCycleTaskRuntimeMBean halt();

    PartitionLifeCycleTaskRuntimeMBean halt(TargetMBean[] targets);

    PartitionLifeCycleTaskRuntimeMBean forceRestart();

    PartitionLifeCycleTaskRuntimeMBean[] getTasks();

    ResourceGroupLifeCycleRuntimeMBean[] getResourceGroupLifeCycleRuntimes();

    ResourceGroupLifeCycleRuntimeMBean lookupResourceGroupLifeCycleRuntime(String name);
}
