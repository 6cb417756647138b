/*
 * After each consumption, pushes the domain's current usage, converted for the resource runtime
 * MBeans, to those MBeans. It never triggers or withdraws an action and keeps no state of its own.
 */
package com.oracle.weblogic.rcm.framework.policy;

import com.oracle.weblogic.rcm.framework.constant.ResourceHelper;
import com.oracle.weblogic.rcm.framework.core.RCMNotification;
import com.oracle.weblogic.rcm.framework.internal.UpdateResourceRuntimeMBean;

import javax.inject.Named;
import javax.rcm.ResourceDomain;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

/**
 * Notification provider type that updates the resource runtime MBeans with the current usage.
 *
 */
@Service
@PerLookup
@Named("UsageNotificationRuntimeUpdater")
public class UsageNotificationRuntimeUpdater extends PolicyHelper implements RCMNotification {

    public UsageNotificationRuntimeUpdater() {
    }

    @Override
    public void postConsume(ResourceDomain domain, long previousUsage, long currentUsage) {
        // A null or empty consumer array skips the update. The value sent is read from
        // domain.getUsage(), not the currentUsage argument.
        if (domain.getResourceConsumers() != null && domain.getResourceConsumers().length > 0) {
            UpdateResourceRuntimeMBean.getUpdateResourceRuntimeMBeanInstance().updateUsage(
                    ResourceHelper.convertingValuesForResourceRuntimeMBeans(domain.getResourceAttributes().getName(),
                            domain.getUsage()), domain);
        }
    }

    /**
     * No threshold is applied, so a new value needs no re-check.
     */
    @Override
    protected void handleValueChange(long newValue) {
        // Do nothing
    }

    /**
     * Nothing is ever executed, so there is nothing to withdraw.
     */
    @Override
    protected void withdrawActionIfExecuted() {
        // Do nothing
    }

}
