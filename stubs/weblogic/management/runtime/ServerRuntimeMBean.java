/* Stand-in for WebLogic Server's weblogic.management.runtime.ServerRuntimeMBean (host API, not part of this project): the root of a server's runtime tree. */
package weblogic.management.runtime;

import weblogic.management.PartitionLifeCycleException;

/**
 * A running server.
 */
public interface ServerRuntimeMBean extends RuntimeMBean {

    String getListenAddress();

    int getListenPort();

    /** The server's URL for protocol, e.g. "http". */
    String getURL(String protocol);

    /** The server's cluster, or null. */
    ClusterRuntimeMBean getClusterRuntime();

    PartitionRuntimeMBean[] getPartitionRuntimes();

    PartitionRuntimeMBean lookupPartitionRuntime(String name);

    /** Restarts the partition, starting it again after delay milliseconds. */
    void forceRestartPartition(String partitionName, long delay) throws PartitionLifeCycleException;
}
