/* Stand-in for WebLogic Server's weblogic.management.runtime.DomainPartitionRuntimeMBean (host API, not part of this project): a partition seen domain-wide. */
package weblogic.management.runtime;

/**
 * A partition as the administration server sees it.
 */
public interface DomainPartitionRuntimeMBean extends RuntimeMBean {

    PartitionLifeCycleRuntimeMBean getPartitionLifeCycleRuntime();
}
