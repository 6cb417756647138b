/* Stand-in for WebLogic Server's weblogic.management.runtime.PartitionLifeCycleTaskRuntimeMBean (host API, not part of this project). */
package weblogic.management.runtime;

/**
 * A life-cycle task of a partition.
 */
public interface PartitionLifeCycleTaskRuntimeMBean extends TaskRuntimeMBean {

    String getPartitionName();
}
