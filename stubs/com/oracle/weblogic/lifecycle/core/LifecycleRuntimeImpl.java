/* Stand-in for the WebLogic lifecycle manager's runtime (host, not part of this project): a registered runtime and the partitions the manager knows on it. */
package com.oracle.weblogic.lifecycle.core;

import com.oracle.weblogic.lifecycle.LifecycleException;
import com.oracle.weblogic.lifecycle.LifecyclePartition;
import com.oracle.weblogic.lifecycle.LifecycleRuntime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A runtime registered with the lifecycle manager: its name, type and connection properties, and
 * the partitions known on it by name.
 */
public class LifecycleRuntimeImpl implements LifecycleRuntime {

    private final String name;
    private final String type;
    private final Properties properties;
    private final Map<String, LifecyclePartition> partitions = new LinkedHashMap<>();

    public LifecycleRuntimeImpl(String name, String type, Properties properties) {
        this.name = name;
        this.type = type;
        this.properties = properties;
    }

    @Override
    public String getRuntimeName() {
        return name;
    }

    @Override
    public String getRuntimeType() {
        return type;
    }

    @Override
    public Properties getRuntimeProperties() {
        return properties;
    }

    @Override
    public LifecyclePartition getPartition(String partitionName) {
        return partitions.get(partitionName);
    }

    /** @return a copy, so that a caller may delete partitions while it goes through them */
    @Override
    public List<LifecyclePartition> getPartitions() {
        return new ArrayList<>(partitions.values());
    }

    @Override
    public void registerPartition(String partitionName, String partitionId) throws LifecycleException {
        if (partitions.containsKey(partitionName)) {
            throw new LifecycleException("Partition " + partitionName + " is already known on runtime " + name);
        }
        addPartition(new LifecyclePartitionImpl(partitionId, partitionName, type, name));
    }

    /** Forgets the partition; the properties (e.g. source "wls") say that the runtime itself dropped it. */
    @Override
    public void deletePartition(String partitionName, Map properties) throws LifecycleException {
        if (partitions.remove(partitionName) == null) {
            throw new LifecycleException("No partition " + partitionName + " on runtime " + name);
        }
    }

    void addPartition(LifecyclePartition partition) {
        partitions.put(partition.getPartitionName(), partition);
    }
}
