/*
 * Implements the Notify action for partition quotas by logging a message on execute and another on
 * withdraw. Each message carries the partition, the resource name and the two usage values as
 * supplemental attributes, and both methods return true. The class is an HK2 service registered by
 * name with per-lookup scope.
 */
package com.oracle.weblogic.rcm.framework.action;

import com.oracle.weblogic.rcm.framework.RCMLogger;

import java.util.Properties;

import javax.inject.Named;
import javax.rcm.ResourceDomain;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

import weblogic.logging.Loggable;

/**
 * A class for Notify taken by JDKRM
 * policies on partition Quota.
 */
@Service
@PerLookup
@Named("UsageNotificationNotifyAction")
public class UsageNotificationNotifyAction extends UsageNotificationAction {

    @Override
    public boolean execute(final ResourceDomain domain, final long previousUsage, final long currentUsage) {

        Loggable l  = RCMLogger.logNotificationMessageLoggable();
        Properties properties = l.getSupplementalAttributes();
        properties.put("Notifying Quota Reached For Partition", getPartitionName(domain));
        properties.put("Resource Name", domain.getResourceAttributes().getName());
        // The second and third arguments are recorded under the labels Previous Usage and Current
        // Usage, in that order.
        properties.put("Previous Usage", previousUsage);
        properties.put("Current Usage", currentUsage);
        l.log();
        return true;
    }

    @Override
    public boolean withdraw(final ResourceDomain domain, final long previousUsage, final long currentUsage) {

        Loggable l  = RCMLogger.logNotificationWithdrawMessageLoggable();
        Properties properties = l.getSupplementalAttributes();
        properties.put("Notifying Action withdraw For Partition", getPartitionName(domain));
        properties.put("Resource Name", domain.getResourceAttributes().getName());
        properties.put("Previous Usage", previousUsage);
        properties.put("Current Usage", currentUsage);
        l.log();
        return true;
    }
}
