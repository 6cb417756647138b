package com.oracle.weblogic.rcm.framework.action;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.core.RCMAction;

import javax.rcm.ResourceDomain;

/**
 * A generic class for RCM Actions.
 */
public class UsageNotificationAction implements RCMAction {

    /**
     * The base actions only return true. Subclasses override the three-argument forms.
     */
    @Override
    public boolean execute(final ResourceDomain domain, final long currentUsage, final long proposedUsage) {
        return true;
    }

    @Override
    public boolean withdraw(final ResourceDomain domain, final long previousUsage, final long currentUsage) {
        return true;
    }

    /**
     * The slow percentage is ignored here, so subclasses that override only the three-argument
     * forms handle both variants.
     */
    @Override
    public boolean execute(final ResourceDomain domain, final long currentUsage, final long proposedUsage, int slowPercentage) {
        // Fall back to base implementation
        return this.execute(domain, currentUsage, proposedUsage);
    }

    /**
     * The slow percentage is ignored here as well.
     */
    @Override
    public boolean withdraw(final ResourceDomain domain, final long currentUsage, final long proposedUsage, int slowPercentage) {
        // Fall back to base implementation
        return this.withdraw(domain, currentUsage, proposedUsage);
    }

    /**
     * Get the human-readable value of the partition name
     * from ResourceDomain
     * @param resourceDomain the resource domain of the partition
     * @return partitionName
     */
    protected String getPartitionName(final ResourceDomain resourceDomain) {

        // The name is derived by RCMHelper, so every action reports the same partition name for a
        // domain.
        return RCMHelper.derivePartitionName(resourceDomain);
    }
}
