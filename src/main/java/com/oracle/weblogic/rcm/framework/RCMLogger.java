/*
 * Message ids fall into three blocks, with a comment over each: 21600x for the service, 216010 to
 * 216022 for configuration changes and 21603x for recourse actions. No method here writes to the
 * log; each one only builds the message. In the recourse block, an action that takes effect is a
 * Warning and its withdrawal is Info. Error is kept for a rejected change and a failed restart.
 */
package com.oracle.weblogic.rcm.framework;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;

import weblogic.logging.Loggable;

/**
 * The message catalog of Resource Consumption Management (subsystem "RCM", ids BEA-216001 and up).
 * Each method returns its message as a {@link Loggable}; callers add the details as supplemental
 * attributes and log it.
 */
public final class RCMLogger {

    /**
     * The subsystem name that loggable passes to every message of this catalog.
     */
    private static final String SUBSYSTEM = "RCM";
    /**
     * The severity strings passed to Loggable; Notice is used only by 216004, and Error only by
     * 216022 and 216037.
     */
    private static final String INFO = "Info";
    private static final String NOTICE = "Notice";
    private static final String WARNING = "Warning";
    private static final String ERROR = "Error";

    /**
     * Everything here is static, so no instance is ever made.
     */
    private RCMLogger() {
    }

    /**
     * Builds the message id by prefixing the number, so 216001 becomes "BEA-216001". The Loggable
     * is returned without being logged.
     */
    private static Loggable loggable(int id, String severity, String message) {
        return new Loggable("BEA-" + id, severity, SUBSYSTEM, message);
    }

    // service
    public static Loggable logStartingRCMServiceLoggable() { return loggable(216001, INFO, "Starting the Resource Consumption Management service."); }
    /**
     * The completion message that pairs with 216001.
     */
    public static Loggable logStartingRCMServiceDoneLoggable() { return loggable(216002, INFO, "The Resource Consumption Management service has started."); }
    /**
     * The partition name is joined into the text as it is, so a null name prints as "null".
     */
    public static Loggable logHeapRetainedMetricNotAvailableHeapRetainedPolicyPresentLoggable(String partitionName) {
        return loggable(216003, WARNING, "The heap retained metric is not available, so the HeapRetained policies of partition " + partitionName + " are not applied.");
    }
    /**
     * The interval is RCMHelper's SystemAccountingPollingInterval, read once from
     * weblogic.rcm.SystemAccountingPollingInterval and clamped to at least 1. With the default it
     * prints "every 60 seconds".
     */
    public static Loggable logSystemAccountingTurnedOnLoggable() {
        return loggable(216004, NOTICE, "System accounting is on: the server's own work for each partition is accounted in the partition's -system context, and the resource meters are printed every " + RCMHelper.SYSTEM_ACCOUNTING_POLLING_INTERVAL + " seconds.");
    }
    /**
     * Warns only that the image creation timed out; it carries no cause.
     */
    public static Loggable logDiagnosticImageTimedOutLoggable() { return loggable(216005, WARNING, "The creation of the Resource Consumption Management diagnostic image timed out."); }
    /**
     * The JDK lacks the resource management API, so the message cannot be cured by a setting.
     */
    public static Loggable logRMNotSupportedLoggable() { return loggable(216006, WARNING, "Resource Consumption Management is not enabled: the JDK does not support resource management."); }
    /**
     * The API is present but switched off or not served; the text names the system property
     * setting that can turn it on.
     */
    public static Loggable logRMNotEnabledLoggable() { return loggable(216007, WARNING, "Resource Consumption Management is not enabled: resource management is not enabled in the JDK (weblogic.rcm.ResourceManagementEnabled)."); }

    // configuration changes
    public static Loggable logAddingTriggerLoggable() { return loggable(216010, INFO, "Adding a trigger to a resource manager."); }
    /**
     * Like the rest of this block, the text names no resource manager, trigger or partition, so
     * the caller must attach them.
     */
    public static Loggable logRemovingTriggerLoggable() { return loggable(216011, INFO, "Removing a trigger from a resource manager."); }
    public static Loggable logUpdatingTriggerValueLoggable() { return loggable(216012, INFO, "Updating the value of a trigger."); }
    public static Loggable logAddingFSLoggable() { return loggable(216013, INFO, "Adding a fair share constraint to a resource manager."); }
    public static Loggable logRemovingFSLoggable() { return loggable(216014, INFO, "Removing a fair share constraint from a resource manager."); }
    public static Loggable logUpdatingFSLoggable() { return loggable(216015, INFO, "Updating the value of a fair share constraint."); }
    public static Loggable logAddingRCMResourceLoggable() { return loggable(216016, INFO, "Adding a resource to a resource manager."); }
    public static Loggable logRemovingRCMResourceLoggable() { return loggable(216017, INFO, "Removing a resource from a resource manager."); }
    public static Loggable logUpdatingRCMResourceManagerRefAtPartitionLoggable() { return loggable(216018, INFO, "Updating the resource manager reference of a partition."); }
    public static Loggable logAddingRCMResourceManagerAtPartitionLoggable() { return loggable(216019, INFO, "Adding a resource manager to a partition."); }
    /**
     * Counterpart of 216019, for the removal of a partition's resource manager.
     */
    public static Loggable logARemovingRCMResourceManagerAtPartitionLoggable() { return loggable(216020, INFO, "Removing a resource manager from a partition."); }
    public static Loggable logUpdatingRCMRestartLoopProtectionLoggable() { return loggable(216021, INFO, "Updating the restart loop protection of a resource manager."); }
    /**
     * The only Error among the configuration changes: it refuses a change whose shutdown or
     * restart trigger the partition's current usage already exceeds.
     */
    public static Loggable logCantMoveToNewResourceManagerAtPartitionLoggable() {
        return loggable(216022, ERROR, "The change is rejected: the partition's current usage exceeds the value of a shutdown or restart trigger of the new resource manager or trigger.");
    }

    // recourse actions
    public static Loggable logNotificationMessageLoggable() { return loggable(216030, WARNING, "A partition reached the value of a trigger with the notify action."); }
    /**
     * Info, because it withdraws the notice that 216030 gave as a Warning.
     */
    public static Loggable logNotificationWithdrawMessageLoggable() { return loggable(216031, INFO, "A partition's usage fell below the value of a trigger with the notify action."); }
    public static Loggable logFailMessageLoggable() { return loggable(216032, WARNING, "A partition reached the value of a trigger with the fail action: its requests for more of the resource fail."); }
    public static Loggable logFailWithdrawMessageLoggable() { return loggable(216033, INFO, "The fail action is withdrawn: the partition may request the resource again."); }
    public static Loggable logShutdownMessageLoggable() { return loggable(216034, WARNING, "A partition reached the value of a trigger with the shutdown action: the partition is shut down."); }
    public static Loggable logRestartPartitionMessageLoggable() { return loggable(216035, WARNING, "A partition reached the value of a trigger with the restart action: the partition is restarted."); }
    /**
     * Uses RCMHelper's per-partition restart limits, which default to 5 restarts within 3600000
     * ms, that is one hour. Past that, the restart of 216035 turns into a shutdown.
     */
    public static Loggable logRestartPartitionConvertedToShutdownPartitionMessageLoggable() {
        return loggable(216036, WARNING, "A partition reached the value of a trigger with the restart action after the most restarts allowed within the restart interval: the partition is shut down instead.");
    }
    /**
     * The cause is joined in by its toString, so a null cause prints as "failed: null".
     */
    public static Loggable logPartitionRestartUnsuccessfulErrorLoggable(Throwable cause) {
        return loggable(216037, ERROR, "The restart of a partition by Resource Consumption Management failed: " + cause);
    }
    /**
     * One message covers both reasons for a slow down: a slow-action trigger or usage beyond the
     * fair share.
     */
    public static Loggable logSlowMessageLoggable() { return loggable(216038, WARNING, "A partition is slowed down: its usage reached the value of a trigger with the slow action or exceeds its fair share."); }
    /**
     * Covers a partial easing of the slow down as well as its full withdrawal.
     */
    public static Loggable logUnSlowMessageLoggable() { return loggable(216039, INFO, "The slow down of a partition is lessened or withdrawn."); }
}
