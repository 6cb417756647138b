/*
 * Each public update method resolves a resource domain to its resource runtime MBean through
 * lookupResourceRuntime. It walks from the server runtime to the partition runtime, then to the
 * resource manager runtime, and records the event on that runtime, its trigger runtime or its
 * fair-share runtime once narrowed to the implementation class. Apart from the singleton and the
 * kernel identity used to reach the runtime tree, no state is kept between calls. So the methods
 * may be called in any order, and each call looks the runtime up afresh.
 */
package com.oracle.weblogic.rcm.framework.internal;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.constant.ResourceHelper;

import java.security.AccessController;

import javax.rcm.ResourceDomain;

import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.management.runtime.FairShareConstraintRuntimeMBean;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.management.runtime.ResourceManagerRuntimeMBean;
import weblogic.management.runtime.ResourceRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.management.runtime.TriggerRuntimeMBean;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

/**
 * Brings the runtime MBeans of a partition's resource manager up to date with what the policies observe and do:
 * the usage of a resource, and the recourse actions of its triggers and of its fair-share constraint.
 * A resource domain is named "&lt;resource type&gt;#$#&lt;partition&gt;"; it maps to the resource runtime of that
 * type under the partition runtime. Domains without a runtime MBean (e.g. a stopped partition) are ignored.
 */
public class UpdateResourceRuntimeMBean {

    private static final UpdateResourceRuntimeMBean INSTANCE = new UpdateResourceRuntimeMBean();
    /**
     * Fetched once when the class is loaded, and passed to ManagementService.getRuntimeAccess on
     * every lookup.
     */
    private static final AuthenticatedSubject kernelId = (AuthenticatedSubject) AccessController
            .doPrivileged(PrivilegedActions.getKernelIdentityAction());

    /**
     * Private, so INSTANCE is the only object and every caller shares it.
     */
    private UpdateResourceRuntimeMBean() {
    }

    public static UpdateResourceRuntimeMBean getUpdateResourceRuntimeMBeanInstance() {
        return INSTANCE;
    }

    /**
     * Sets the usage of the resource runtime of the domain; the caller converts it to the unit shown (MB for heap).
     */
    public void updateUsage(long usage, ResourceDomain domain) {
        ResourceRuntimeMBean resourceRuntime = lookupResourceRuntime(domain);
        // The instanceof check also rejects null, so a domain without a runtime, or with a runtime
        // of another implementation, is skipped. The usage is stored as given, without the
        // conversion that updateTriggerExecution applies.
        if (resourceRuntime instanceof ResourceRuntimeMBeanImpl) {
            ((ResourceRuntimeMBeanImpl) resourceRuntime).setUsage(usage);
        }
    }

    public void updateTriggerInitiated(String trigger, ResourceDomain domain, long usage, boolean isExecuting,
            String action) {
        // Only whether the action is executing reaches the trigger runtime. An unknown trigger or
        // domain yields null and the call does nothing.
        TriggerRuntimeMBeanImpl triggerRuntime = lookupTriggerRuntime(trigger, domain);
        if (triggerRuntime != null) {
            triggerRuntime.recourseActionInitiated(isExecuting);
        }
    }

    public void updateTriggerExecution(String trigger, ResourceDomain domain, long usage, String action,
            boolean isExecuting, boolean isSuccessful) {
        TriggerRuntimeMBeanImpl triggerRuntime = lookupTriggerRuntime(trigger, domain);
        if (triggerRuntime != null) {
            // The usage goes through toRuntimeUnit first, so the trigger runtime records it in the
            // unit of the resource's runtime MBeans rather than the raw value.
            triggerRuntime.recourseActionExecuted(action, isExecuting, isSuccessful, toRuntimeUnit(domain, usage));
        }
    }

    public void updateFairShareInitiated(ResourceDomain domain, long usage, boolean isExecuting, String action) {
        // The fair-share runtime comes from the same resource runtime that lookupResourceRuntime
        // finds; a domain without one is ignored.
        FairShareConstraintRuntimeMBeanImpl fairShareRuntime = lookupFairShareConstraintRuntime(domain);
        if (fairShareRuntime != null) {
            fairShareRuntime.recourseActionInitiated(isExecuting);
        }
    }

    public void updateFairShareExecution(ResourceDomain domain, long usage, String action, boolean isExecuting,
            boolean isSuccessful) {
        FairShareConstraintRuntimeMBeanImpl fairShareRuntime = lookupFairShareConstraintRuntime(domain);
        if (fairShareRuntime != null) {
            // Only the success flag is recorded for an executed fair-share action.
            fairShareRuntime.recourseActionExecuted(isSuccessful);
        }
    }

    private static long toRuntimeUnit(ResourceDomain domain, long usage) {
        // The resource attribute name picks the conversion rule that ResourceHelper applies to the
        // value.
        return ResourceHelper.convertingValuesForResourceRuntimeMBeans(domain.getResourceAttributes().getName(), usage);
    }

    private TriggerRuntimeMBeanImpl lookupTriggerRuntime(String trigger, ResourceDomain domain) {
        ResourceRuntimeMBean resourceRuntime = lookupResourceRuntime(domain);
        TriggerRuntimeMBean triggerRuntime = resourceRuntime == null ? null : resourceRuntime.lookupTriggerRuntime(trigger);
        // Logged both when the trigger is unknown and when the whole resource runtime is missing,
        // because either case leaves triggerRuntime null.
        if (triggerRuntime == null && RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("No trigger runtime " + trigger + " for resource domain " + domain.getName());
        }
        // Non-implementation runtimes are treated like missing ones, since only the implementation
        // has the recording methods.
        return triggerRuntime instanceof TriggerRuntimeMBeanImpl ? (TriggerRuntimeMBeanImpl) triggerRuntime : null;
    }

    private FairShareConstraintRuntimeMBeanImpl lookupFairShareConstraintRuntime(ResourceDomain domain) {
        ResourceRuntimeMBean resourceRuntime = lookupResourceRuntime(domain);
        FairShareConstraintRuntimeMBean fairShareRuntime =
                resourceRuntime == null ? null : resourceRuntime.getFairShareConstraintRuntime();
        return fairShareRuntime instanceof FairShareConstraintRuntimeMBeanImpl
                ? (FairShareConstraintRuntimeMBeanImpl) fairShareRuntime : null;
    }

    private ResourceRuntimeMBean lookupResourceRuntime(ResourceDomain domain) {
        String domainName = domain.getName();
        int index = domainName.indexOf(ResourceHelper.SEPARATOR);
        // A name without the separator maps to no runtime, so every caller quietly does nothing.
        if (index < 0) {
            return null;
        }
        // The resource type is the text before the first separator; the partition name is taken
        // from the same domain name by ResourceHelper.
        String resourceType = domainName.substring(0, index);
        RuntimeAccess runtimeAccess = ManagementService.getRuntimeAccess(kernelId);
        // Each step of the chain may be null, for example when runtime access is unavailable or
        // the partition is not running, and every null ends in null.
        ServerRuntimeMBean server = runtimeAccess == null ? null : runtimeAccess.getServerRuntime();
        PartitionRuntimeMBean partitionRuntime =
                server == null ? null : server.lookupPartitionRuntime(ResourceHelper.getPartitionName(domainName));
        ResourceManagerRuntimeMBean resourceManagerRuntime =
                partitionRuntime == null ? null : partitionRuntime.getResourceManagerRuntime();
        if (resourceManagerRuntime != null) {
            for (ResourceRuntimeMBean resourceRuntime : resourceManagerRuntime.getResourceRuntimes()) {
                // The first runtime whose resource type equals the prefix wins. String.equals
                // makes the comparison case-sensitive.
                if (resourceType.equals(resourceRuntime.getResourceType())) {
                    return resourceRuntime;
                }
            }
        }
        return null;
    }
}
