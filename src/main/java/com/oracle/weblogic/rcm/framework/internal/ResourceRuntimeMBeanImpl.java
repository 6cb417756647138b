/*
 * Holds the state of one resource runtime. The usage and the fair-share runtime are volatile
 * fields, read and written without locking. The trigger runtimes are kept in a map keyed by name
 * and guarded by the instance lock. The usage is whatever setUsage last stored; nothing here
 * computes it.
 */
package com.oracle.weblogic.rcm.framework.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import weblogic.management.ManagementException;
import weblogic.management.runtime.FairShareConstraintRuntimeMBean;
import weblogic.management.runtime.ResourceManagerRuntimeMBean;
import weblogic.management.runtime.ResourceRuntimeMBean;
import weblogic.management.runtime.TriggerRuntimeMBean;

/**
 * Runtime MBean of one resource (FileOpen, CpuUtilization, HeapRetained, ...) of a partition's resource manager:
 * its current usage, its trigger runtimes and its fair-share constraint runtime.
 */
public class ResourceRuntimeMBeanImpl extends RCMRuntimeMBeanImpl implements ResourceRuntimeMBean {

    /**
     * Fixed when the bean is built and not checked, unlike the name and the parent.
     */
    private final String resourceType;
    /**
     * Volatile, so a value stored by one thread is seen by readers on others; it reads 0 until the
     * first setUsage.
     */
    private volatile long usage;
    /**
     * Null until set; setting a new one replaces the old, and null clears it.
     */
    private volatile FairShareConstraintRuntimeMBean fairShareConstraintRuntime;
    /**
     * Insertion order is kept, so triggers are listed in the order they were first added.
     */
    private final Map<String, TriggerRuntimeMBean> triggerRuntimes = new LinkedHashMap<String, TriggerRuntimeMBean>();

    public ResourceRuntimeMBeanImpl(String name, ResourceManagerRuntimeMBean parent, String resourceType)
            throws ManagementException {
        // The superclass throws ManagementException when the name or parent is null, before the
        // type is stored.
        super(name, parent);
        this.resourceType = resourceType;
    }

    @Override
    public String getResourceType() {
        return resourceType;
    }

    @Override
    public long getUsage() {
        return usage;
    }

    /**
     * Records the current usage of the resource (in the unit shown to users, e.g. MB for HeapRetained).
     */
    public void setUsage(long usage) {
        this.usage = usage;
    }

    @Override
    public synchronized TriggerRuntimeMBean[] getTriggerRuntimes() {
        // Returns a fresh array that later trigger changes do not affect.
        return triggerRuntimes.values().toArray(new TriggerRuntimeMBean[0]);
    }

    @Override
    public synchronized TriggerRuntimeMBean lookupTriggerRuntime(String name) {
        return triggerRuntimes.get(name);
    }

    @Override
    public synchronized void addTriggerRuntime(TriggerRuntimeMBean triggerRuntime) {
        // A trigger whose name is already present replaces the earlier one.
        triggerRuntimes.put(triggerRuntime.getName(), triggerRuntime);
    }

    @Override
    public synchronized void removeTriggerRuntime(TriggerRuntimeMBean triggerRuntime) {
        // Removes the entry only while the name still maps to this trigger, so a replacement under
        // the same name survives.
        triggerRuntimes.remove(triggerRuntime.getName(), triggerRuntime);
    }

    @Override
    public FairShareConstraintRuntimeMBean getFairShareConstraintRuntime() {
        return fairShareConstraintRuntime;
    }

    @Override
    public void setFairShareConstraintRuntime(FairShareConstraintRuntimeMBean fairShareConstraintRuntime) {
        this.fairShareConstraintRuntime = fairShareConstraintRuntime;
    }
}
