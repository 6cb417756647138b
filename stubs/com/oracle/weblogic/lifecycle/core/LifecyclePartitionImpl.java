/* Stand-in for the WebLogic lifecycle manager's com.oracle.weblogic.lifecycle.core.LifecyclePartitionImpl (host API, not part of this project). */
package com.oracle.weblogic.lifecycle.core;

import com.oracle.weblogic.lifecycle.LifecyclePartition;

/**
 * A partition as a plain value: id, name, type and the runtime it lives on.
 */
public class LifecyclePartitionImpl implements LifecyclePartition {

    private final String id;
    private final String partitionName;
    private final String partitionType;
    private final String runtimeName;

    public LifecyclePartitionImpl(String id, String partitionName, String partitionType, String runtimeName) {
        this.id = id;
        this.partitionName = partitionName;
        this.partitionType = partitionType;
        this.runtimeName = runtimeName;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getPartitionName() {
        return partitionName;
    }

    @Override
    public String getPartitionType() {
        return partitionType;
    }

    @Override
    public String getRuntimeName() {
        return runtimeName;
    }

    @Override
    public String toString() {
        return partitionType + " partition " + partitionName + " (id " + id + ") on runtime " + runtimeName;
    }
}
