/*
 * Fires the policy's action once when domain usage rises above the policy value and withdraws it
 * once when usage falls back below, with isNotified recording which side of the value was last
 * acted on. Each postConsume remembers the first domain it sees and runs the comparison inside an
 * invocation context for that domain's partition. A changed value re-runs the comparison against
 * the domain's current usage, while changing or removing the action withdraws an active
 * notification unless the partition is shutting down.
 */
package com.oracle.weblogic.rcm.framework.policy;

import com.oracle.weblogic.rcm.framework.core.RCMNotification;

import javax.inject.Inject;
import javax.inject.Named;
import javax.rcm.ResourceDomain;

import org.glassfish.hk2.api.PerLookup;
import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.annotations.Service;

import weblogic.invocation.ComponentInvocationContext;
import weblogic.invocation.ComponentInvocationContextManager;
import weblogic.invocation.ManagedInvocationContext;

/**
 * UsageNotification provider type.
 *
 */
@Service
@PerLookup
@Named("UsageNotification")
public class UsageNotification extends PolicyHelper implements RCMNotification {

    /**
     * Hides the inherited serviceLocator; PolicyHelper's own methods still use the superclass
     * field.
     */
    @Inject
    private ServiceLocator serviceLocator;

    private boolean isNotified = false;
    private ResourceDomain resourceDomain;

    @Override
    public void postConsume(ResourceDomain domain, long previousUsage, long currentUsage) {
        if (resourceDomain == null) {
            resourceDomain = domain;
        }
        handlePostConsume(domain, previousUsage, currentUsage, getValue());
    }

    private void handlePostConsume(ResourceDomain domain, long previousUsage, long currentUsage, long value) {
        ComponentInvocationContext componentInvocationContext = this.createCIC(domain);
        try (ManagedInvocationContext mic =
                ComponentInvocationContextManager.getInstance().setCurrentComponentInvocationContext(componentInvocationContext)) {
            // Usage equal to the value changes nothing. With value 100: usage 120 executes, usage
            // 100 keeps the notification, and usage 90 withdraws it.
            if (!isNotified && (currentUsage > value)) {
                isNotified = true;
                executeRecourseAction(domain, true, previousUsage, currentUsage);
            } else if (isNotified && (currentUsage < value)) {
                isNotified = false;
                executeRecourseAction(domain, false, previousUsage, currentUsage);
            }
        }
    }

    @Override
    protected void withdrawActionIfExecuted() {
        if (isNotified) {
            // During partition shutdown isNotified stays true and no withdraw is sent.
            if (!isPartitionShuttingDown(resourceDomain)) {
                isNotified = false;
                long usage = resourceDomain.getUsage();
                executeRecourseAction(resourceDomain, false, usage, usage);
            }
        }
    }

    @Override
    protected void handleValueChange(long newValue) {
        if (resourceDomain == null) return; // nothing consumed yet: the next postConsume compares with the new value
        long usage = resourceDomain.getUsage();
        // Passes the same usage as previous and current, so the action is told the limit moved
        // rather than the usage.
        handlePostConsume(resourceDomain, usage, usage, newValue);
    }

}
