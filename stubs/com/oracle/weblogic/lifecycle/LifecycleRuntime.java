/* Stand-in for the WebLogic lifecycle manager's com.oracle.weblogic.lifecycle.LifecycleRuntime (host API, not part of this project). */
package com.oracle.weblogic.lifecycle;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A runtime registered with the lifecycle manager (a WebLogic domain, an OTD installation):
 * its name and type, the properties used to reach it, and the partitions known on it.
 */
public interface LifecycleRuntime {

    String getRuntimeName();

    String getRuntimeType();

    /**
     * @return the connection properties: hostname, port, username, password, protocol, ...
     */
    Properties getRuntimeProperties();

    /**
     * @return the partition of that name known on this runtime, or null
     */
    LifecyclePartition getPartition(String partitionName);

    List<LifecyclePartition> getPartitions();

    /**
     * Records a partition that exists on the runtime but is not yet known to the manager.
     */
    void registerPartition(String partitionName, String partitionId) throws LifecycleException;

    /**
     * Deletes a partition of this runtime; the properties say why (e.g. "source" and "operation").
     */
    void deletePartition(String partitionName, Map properties) throws LifecycleException;
}
