/*
 * Handles the Restart action for partition quotas and guards against restart loops. execute first
 * moves the partition's restart window in RCMStartupService to the current time, then compares the
 * restart count in that window with the configured maximum. Under the limit, it logs, records a
 * restart timestamp and the restarted-from-RCM flag, and delegates to RestartPartitionAction. At
 * or over the limit, it logs the conversion and shuts the partition down through
 * ShutdownPartitionAction instead.
 */
package com.oracle.weblogic.rcm.framework.action;

import com.oracle.weblogic.rcm.framework.RCMLogger;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.core.RCMStartupService;

import java.util.Properties;

import javax.inject.Named;
import javax.rcm.ResourceDomain;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

import weblogic.logging.Loggable;

/**
 * A class for Restart taken by JDKRM
 * policies on partition Quota.
 */
@Service
@PerLookup
@Named("UsageNotificationRestartAction")
public class UsageNotificationRestartAction extends UsageNotificationAction {

    @Override
    public boolean execute(final ResourceDomain domain, final long currentUsage, final long proposedUsage) {
        // The window is moved before isRestartAllowed reads the count, so the check sees the count
        // for the current window.
        String partitionName = getPartitionName(domain);
        // update the restart count to the current restart window
        RCMStartupService.getInstance().slideRestartWindowToCurrentTime(partitionName);

        // Example: with a maximum of 3 and a current count of 2, 3 > 2 allows a restart; with a
        // count of 3, 3 > 3 fails and the partition is shut down.
        if (isRestartAllowed(partitionName)) {
            return restartPartition(domain, currentUsage, proposedUsage);
        } else {
            // If the quota violation is reached and if max restart allowed is reached,  partition is shutdown
            RCMHelper.debug("@@@@@@@@Restart Action Going in loop.Shutting down the partition@@@@@@@@"+partitionName);
            Loggable l = RCMLogger.logRestartPartitionConvertedToShutdownPartitionMessageLoggable();
            Properties properties = l.getSupplementalAttributes();
            properties.put("Multiple restart actions happened for the partition due to policy violation. " +
                    "Exceeded maximum restart attempts and hence converting restart action to shutdown action", getPartitionName(domain));
            properties.put("Resource Name", domain.getResourceAttributes().getName());
            properties.put("Max Restart Allowed for partition", RCMHelper.getMaxRestartAllowed(partitionName));
            properties.put("Max Restart Allowed Interval for partition in second", RCMHelper.getMaxRestartAllowedInterval(partitionName));
            properties.put("Current Restart Count", RCMStartupService.getInstance().getRestartCountForPartition(partitionName));
            l.log();

            // Returns the shutdown action's result, which is true once the halt has been scheduled
            // or the partition was not found.
            return ShutdownPartitionAction.shutdownPartition(partitionName);
        }
    }

    /**
     * Logs the quota details, records the restart with RCMStartupService before asking for it, and
     * returns RestartPartitionAction's result, which does not reflect whether the restart later
     * succeeds.
     */
    private boolean restartPartition(final ResourceDomain domain, final long currentUsage, final long proposedUsage) {

        if (RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("@@ Executing [Partition Restart Action]" +
                    " @@ for " + getPartitionName(domain));
        }
        Loggable l  = RCMLogger.logRestartPartitionMessageLoggable();
        Properties properties = l.getSupplementalAttributes();
        properties.put("Restart Action Quota Reached For Partition", getPartitionName(domain));
        properties.put("Resource Name", domain.getResourceAttributes().getName());
        properties.put("Current Usage", currentUsage);
        properties.put("Proposed Usage", proposedUsage);
        l.log();
        if (RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("About to restart the partition " + getPartitionName(domain));
        }
        // add to RCM Startup service to track the number of Restart action initiated by RCM on this Quota
        executeRestartLoopProtectionTask(getPartitionName(domain));
        // restart the partition
        return RestartPartitionAction.restartPartition(getPartitionName(domain));
    }

    /**
     * True only when the configured maximum is strictly greater than the count, so a maximum of 0
     * never allows a restart.
     */
    private boolean isRestartAllowed(String partitionName) {
        if (RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("Max Restart Allowed for partition " + partitionName + " " +
                    RCMHelper.getMaxRestartAllowed(partitionName));

            RCMHelper.debug("Current Restart Count " + partitionName + " " +
                    RCMStartupService.getInstance().getRestartCountForPartition(partitionName));
        }
        // check if Max number of restart allowed for this partition is greater than current restart count
        return (RCMHelper.getMaxRestartAllowed(partitionName) >
                RCMStartupService.getInstance().getRestartCountForPartition(partitionName));
    }

    /**
     * The timestamp adds to the count that isRestartAllowed checks next time; the flag tells
     * RCMStartupService that this restart came from RCM.
     */
    private void executeRestartLoopProtectionTask(String partitionName) {
        RCMStartupService.getInstance().addRestartTimeStampForPartition(partitionName);
        RCMStartupService.getInstance().setRestartedFromRCM(partitionName, true);
    }
}
