package com.oracle.weblogic.rcm.framework.base;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.framework.constant.ResourceHelper;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.rcm.ResourceDomain;

import jdk.management.resource.ResourceContextFactory;

/**
 * Static helpers of the RCM framework: debug output, the settings of RCM,
 * the restart loop protection parameters of each partition and capability checks.
 * <p>
 * Debug output is on when the system property {@code weblogic.debug.DebugRCM} is true.
 * Each setting is read once from the system property {@code weblogic.rcm.<Name>}
 * (Name as noted at the constant) and falls back to its default.
 */
public final class RCMHelper {

    private static final String PREFIX = "weblogic.rcm.";

    /** SystemAccountingEnabled: account the work of the system in each partition's "-system" context. */
    public static final boolean SYSTEM_ACCOUNTING_ENABLED = bool("SystemAccountingEnabled", false);

    /** EagerResourceMeterRegistration: create all resource meters of a context when the context is created. */
    public static final boolean ENABLE_EAGER_RESOURCE_METER_REGISTRATION = bool("EagerResourceMeterRegistration", false);

    /** SystemAccountingPollingInterval: seconds between two prints of the resource meters of all contexts. */
    public static final int SYSTEM_ACCOUNTING_POLLING_INTERVAL = (int) number("SystemAccountingPollingInterval", 60, 1, Integer.MAX_VALUE);

    /** ReservedPercentageMemoryForSystem: percent of the maximum heap that partitions cannot claim. */
    public static final int RESERVED_PERCENTAGE_MEMORY_FOR_SYSTEM = (int) number("ReservedPercentageMemoryForSystem", 10, 0, 99);

    /** HighNotificationsToShutdown: high-accuracy heap retained notifications needed before a shutdown or restart. */
    public static final int NUMBER_OF_HIGH_NOTIFICATIONS_FOR_HEAP_RESOURCE_TO_SHUTDOWN = (int) number("HighNotificationsToShutdown", 2, 1, 100);

    /** NotificationsRequired: successive CPU utilization samples beyond a trigger value before its action runs. */
    public static final int MAX_NUMBER_OF_NOTIFICATIONS = (int) number("NotificationsRequired", 3, 1, 100);

    /** MaxRestartAllowed: restarts by RCM within the interval before a restart becomes a shutdown. */
    public static final long MAX_RESTART_ALLOWED = number("MaxRestartAllowed", 5, 1, Long.MAX_VALUE);

    /** MaxRestartAllowedInterval: milliseconds of the window in which restarts are counted. */
    public static final long MAX_RESTART_ALLOWED_INTERVAL = number("MaxRestartAllowedInterval", 3600000L, 1, Long.MAX_VALUE);

    /** RestartQuietPeriod: milliseconds a partition restarted by RCM waits before it starts again. */
    public static final long RESTART_QUIET_PERIOD = number("RestartQuietPeriod", 5000L, 0, Long.MAX_VALUE);

    /** SamplingPeriod: milliseconds per sample of an averaged usage (the CPU utilization poll period). */
    public static final long SAMPLING_PERIOD = number("SamplingPeriod", 10000L, 1, Long.MAX_VALUE);

    /** SamplingCycles: number of samples an averaged usage spans. */
    public static final int MAX_NUMBER_OF_CYCLES = (int) number("SamplingCycles", 3, 1, 1000);

    /** SlowWithdrawPollPeriod: milliseconds between two checks whether a heap slow down can be withdrawn. */
    public static final long SLOW_WITHDRAW_POLL_PERIOD = number("SlowWithdrawPollPeriod", 10000L, 1, Long.MAX_VALUE);

    /** QuotaSlowPercentage: slow down percent of a slow action, also the most fair share may slow (90 = extent 9). */
    public static final int QUOTA_SLOW_PERCENTAGE = (int) number("QuotaSlowPercentage", 90, 10, 100);

    /** Slow down percent when a slow action is withdrawn: none. */
    public static final int QUOTA_WITHDRAW_SLOW_PERCENTAGE = 0;

    /** MaxAvailableCpu: percent of the machine's CPU available to this server. */
    public static final int MAX_AVAILABLE_CPU = (int) number("MaxAvailableCpu", 100, 1, 100);

    /** ProcessCpuContentionThreshold: percent of available CPU used by this server from which its CPU is contended. */
    public static final int PROCESS_CPU_CONTENTION_THRESHOLD = (int) number("ProcessCpuContentionThreshold", 50, 1, 100);

    /** SystemCpuContentionThreshold: percent of the machine's CPU in use from which CPU is contended. */
    public static final int SYSTEM_CPU_CONTENTION_THRESHOLD = (int) number("SystemCpuContentionThreshold", 70, 1, 100);

    /** ResourceManagementEnabled: whether resource management of the JDK is switched on. */
    private static final boolean RM_ENABLED = bool("ResourceManagementEnabled", true);

    /** HeapRetainedMetricAvailable: whether the JDK meters retained heap. */
    private static final boolean HEAP_RETAINED_METRIC = bool("HeapRetainedMetricAvailable", true);

    private static final boolean RM_SUPPORTED = isClassPresent("jdk.management.resource.ResourceContextFactory");

    private static final Map<String, Long> maxRestartAllowed = new ConcurrentHashMap<>();
    private static final Map<String, Long> maxRestartAllowedInterval = new ConcurrentHashMap<>();
    private static final Map<String, Long> restartDelay = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> eagerTracking = new ConcurrentHashMap<>();

    private RCMHelper() {
    }

    public static boolean isDebugEnabled() {
        return Boolean.getBoolean("weblogic.debug.DebugRCM");
    }

    public static void debug(String message) {
        debug(message, null);
    }

    public static void debug(String message, Throwable t) {
        if (!isDebugEnabled()) {
            return;
        }
        synchronized (System.out) {
            System.out.println("<" + new Date() + "> <Debug> <DebugRCM> <" + message + ">");
            if (t != null) {
                t.printStackTrace(System.out);
            }
        }
    }

    /** @return the name of the context accounting the system's work for the partition */
    public static String getPartitionSystemContextName(String partitionName) {
        return partitionName + "-system";
    }

    /**
     * @return the partition of a resource domain named "&lt;type&gt;#$#&lt;partition&gt;" (as
     *         ResourceHelper.getPartitionName reads it), or null when the domain is gone or
     *         terminated, which callers take as the partition shutting down
     */
    public static String derivePartitionName(ResourceDomain domain) {
        if (domain == null
                || (domain instanceof ResourceDomainWrapper && ((ResourceDomainWrapper) domain).isTerminated())) {
            return null;
        }
        String name = domain.getName();
        if (name == null || !name.contains(ResourceHelper.SEPARATOR)) {
            return null;
        }
        return ResourceHelper.getPartitionName(name);
    }

    public static void setMaxRestartAllowed(String partitionName, long value) {
        put(maxRestartAllowed, partitionName, value);
    }

    public static long getMaxRestartAllowed(String partitionName) {
        return get(maxRestartAllowed, partitionName, MAX_RESTART_ALLOWED);
    }

    /** @param value milliseconds */
    public static void setMaxRestartAllowedInterval(String partitionName, long value) {
        put(maxRestartAllowedInterval, partitionName, value);
    }

    /** @return milliseconds */
    public static long getMaxRestartAllowedInterval(String partitionName) {
        return get(maxRestartAllowedInterval, partitionName, MAX_RESTART_ALLOWED_INTERVAL);
    }

    /** @param value milliseconds */
    public static void setRestartDelay(String partitionName, long value) {
        put(restartDelay, partitionName, value);
    }

    /** @return milliseconds */
    public static long getRestartDelay(String partitionName) {
        return get(restartDelay, partitionName, RESTART_QUIET_PERIOD);
    }

    public static void setEagerTrackingOfResourcesEnabledForPartition(String partitionName, boolean enabled) {
        if (partitionName != null) {
            eagerTracking.put(partitionName, enabled);
        }
    }

    public static boolean isEagerTrackingOfResourcesEnabledForPartition(String partitionName) {
        return partitionName != null && eagerTracking.getOrDefault(partitionName, Boolean.FALSE);
    }

    /** @return true if the JDK offers resource management (its API is present) */
    public static boolean isRMSupportedInJDK() {
        return RM_SUPPORTED;
    }

    /** @return true if resource management is switched on and its context factory is served */
    public static boolean isRMEnabledInJDK() {
        if (!RM_SUPPORTED || !RM_ENABLED) {
            return false;
        }
        try {
            return ResourceContextFactory.getInstance() != null;
        } catch (RuntimeException | LinkageError e) {
            debug("Resource management of the JDK is not available", e);
            return false;
        }
    }

    /** @return true if RCM can work: the JDK supports resource management and it is enabled */
    public static boolean isRcmEnabled() {
        return isRMSupportedInJDK() && isRMEnabledInJDK();
    }

    /** @return true if RCM is enabled and the JDK meters retained heap */
    public static boolean isHeapRetainedMetricAvailable() {
        return HEAP_RETAINED_METRIC && isRcmEnabled();
    }

    private static void put(Map<String, Long> map, String partitionName, long value) {
        if (partitionName != null) {
            map.put(partitionName, value);
        }
    }

    private static long get(Map<String, Long> map, String partitionName, long defaultValue) {
        return partitionName == null ? defaultValue : map.getOrDefault(partitionName, defaultValue);
    }

    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className, false, RCMHelper.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private static boolean bool(String name, boolean defaultValue) {
        String value = System.getProperty(PREFIX + name);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /* a numeric setting, limited to min..max; a value that is not a number leaves the default */
    private static long number(String name, long defaultValue, long min, long max) {
        String value = System.getProperty(PREFIX + name);
        long result = defaultValue;
        if (value != null) {
            try {
                result = Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                System.err.println("RCM: setting " + PREFIX + name + "=" + value + " is not a number, using " + defaultValue);
            }
        }
        return Math.max(min, Math.min(max, result));
    }
}
