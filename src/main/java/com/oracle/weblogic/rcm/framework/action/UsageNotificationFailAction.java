/*
 * Implements the Fail action for partition quota policies by logging structured messages and
 * taking no other step. execute writes the quota-reached message and withdraw writes the
 * withdrawal message. Each message carries the partition, the resource name and both usage values
 * as supplemental attributes, and both methods always return true. HK2 registers the class by name
 * with per-lookup scope, so each lookup gets a new instance.
 */
package com.oracle.weblogic.rcm.framework.action;

import com.oracle.weblogic.rcm.framework.RCMLogger;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;

import java.util.Properties;

import javax.inject.Named;
import javax.rcm.ResourceDomain;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

import weblogic.logging.Loggable;

/**
 * A class for Fail Action taken by JDKRM
 * policies on partition Quota.
 */
@Service
@PerLookup
@Named("UsageNotificationFailAction")
public class UsageNotificationFailAction extends UsageNotificationAction {

    @Override
    public boolean execute(final ResourceDomain domain, final long currentUsage, final long proposedUsage) {

        if (RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("@@ Executing [Fail Action] @@\n");
        }
        Loggable l  = RCMLogger.logFailMessageLoggable();
        Properties properties = l.getSupplementalAttributes();
        // The partition name comes from the inherited getPartitionName, which passes the domain to
        // RCMHelper.derivePartitionName.
        properties.put("Fail Action Quota Reached For Partition", getPartitionName(domain));
        properties.put("Resource Name", domain.getResourceAttributes().getName());
        properties.put("Current Usage", currentUsage);
        properties.put("Proposed Usage", proposedUsage);
        l.log();
        return true;
    }

    @Override
    public boolean withdraw(final ResourceDomain domain, final long currentUsage, final long proposedUsage) {

        if (RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("@@ Withdrawing [Fail Action] @@\n");
        }
        Loggable l = RCMLogger.logFailWithdrawMessageLoggable();
        Properties properties = l.getSupplementalAttributes();
        properties.put("Fail Action withdraw For Partition", getPartitionName(domain));
        properties.put("Resource Name", domain.getResourceAttributes().getName());
        properties.put("Current Usage", currentUsage);
        properties.put("Proposed Usage", proposedUsage);
        l.log();
        return true;
    }
}
