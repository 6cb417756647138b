/*
 * Keeps the resource runtimes of one partition's resource manager in a map keyed by their names.
 * Each access holds the instance lock, so adds, removes, lookups and snapshots do not interleave.
 */
package com.oracle.weblogic.rcm.framework.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import weblogic.management.ManagementException;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.management.runtime.ResourceManagerRuntimeMBean;
import weblogic.management.runtime.ResourceRuntimeMBean;

/**
 * Runtime MBean of the resource manager applied to a partition; holds a resource runtime per resource.
 */
public class ResourceManagerRuntimeMBeanImpl extends RCMRuntimeMBeanImpl implements ResourceManagerRuntimeMBean {

    /**
     * Insertion order is kept, so runtimes are listed in the order they were first added.
     * Re-adding a name keeps its old position.
     */
    private final Map<String, ResourceRuntimeMBean> resourceRuntimes = new LinkedHashMap<String, ResourceRuntimeMBean>();

    public ResourceManagerRuntimeMBeanImpl(String name, PartitionRuntimeMBean parent) throws ManagementException {
        super(name, parent);
    }

    @Override
    public synchronized ResourceRuntimeMBean[] getResourceRuntimes() {
        // Returns a fresh array, so later adds and removes do not change what a caller already
        // holds.
        return resourceRuntimes.values().toArray(new ResourceRuntimeMBean[0]);
    }

    @Override
    public synchronized ResourceRuntimeMBean lookupResourceRuntime(String name) {
        return resourceRuntimes.get(name);
    }

    @Override
    public synchronized void addResourceRuntime(ResourceRuntimeMBean resourceRuntime) {
        // A runtime with a name already present replaces the earlier one.
        resourceRuntimes.put(resourceRuntime.getName(), resourceRuntime);
    }

    @Override
    public synchronized void removeResourceRuntime(ResourceRuntimeMBean resourceRuntime) {
        // Removes the entry only while its name still maps to an equal runtime, so a newer runtime
        // added under the same name stays.
        resourceRuntimes.remove(resourceRuntime.getName(), resourceRuntime);
    }
}
