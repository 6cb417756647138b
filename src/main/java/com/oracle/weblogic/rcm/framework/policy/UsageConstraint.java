package com.oracle.weblogic.rcm.framework.policy;

import com.oracle.weblogic.rcm.framework.core.RCMConstraint;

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
 * UsageConstraint provider type.
 *
 */
@Service
@PerLookup
@Named("UsageConstraint")
public class UsageConstraint extends PolicyHelper implements RCMConstraint {

    /**
     * This field hides the inherited serviceLocator, and PolicyHelper's methods keep using their
     * own.
     */
    @Inject
    private ServiceLocator serviceLocator;

    private ResourceDomain resourceDomain;
    private boolean triggerExecuted = false;

    @Override
    public long preConsume(ResourceDomain domain, long currentUsage, long proposedUsage) {
        // The first domain seen is kept because withdrawActionIfExecuted takes no domain argument.
        if (resourceDomain == null) {
            resourceDomain = domain;
        }
        // allocation value comes from the policy
        ComponentInvocationContext componentInvocationContext = this.createCIC(domain);
        try (ManagedInvocationContext mic =
                ComponentInvocationContextManager.getInstance().setCurrentComponentInvocationContext(componentInvocationContext)) {
            long grantedValue = 0;
            // At or below the limit the full proposal is granted, and an earlier action is
            // withdrawn first. Above the limit the action runs on every call and only the room
            // left is granted. For example, limit 100, current 80 and proposed 130 grant 20.
            if (proposedUsage <= getValue()) {
                // zero or positive case where trigger is already executed but now allocation no more meet the threshold for trigger
                if (triggerExecuted) {
                    executeRecourseAction(domain, false, currentUsage, proposedUsage);
                    triggerExecuted = false;
                }
                grantedValue = proposedUsage;
            } else {
                // negative case which means proposedUsage exceed allocation in the policy
                triggerExecuted = true;
                executeRecourseAction(domain, true, currentUsage, proposedUsage);
                grantedValue = getValue() - currentUsage;
            }
            return grantedValue;
        }
    }

    @Override
    protected void handleValueChange(long newValue) {
        // nothing to do as preConsume gets called next for the domain
    }

    @Override
    protected void withdrawActionIfExecuted() {
        if (triggerExecuted) {
            // During partition shutdown nothing is withdrawn and the flag stays set.
            if (!isPartitionShuttingDown(resourceDomain)) {
                long usage = resourceDomain.getUsage();
                executeRecourseAction(resourceDomain, false, usage, usage);
                triggerExecuted = false;
            }
        }
    }
}
