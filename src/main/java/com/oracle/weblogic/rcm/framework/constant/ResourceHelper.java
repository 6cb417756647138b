package com.oracle.weblogic.rcm.framework.constant;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.core.RCMAction;

import java.security.AccessController;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jdk.management.resource.ResourceAccuracy;
import jdk.management.resource.ResourceContext;

import org.glassfish.hk2.api.ServiceLocator;

import weblogic.invocation.ComponentInvocationContext;
import weblogic.invocation.ComponentInvocationContextManager;
import weblogic.invocation.ManagedInvocationContext;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.timers.TimerManager;
import weblogic.timers.TimerManagerFactory;
import weblogic.work.WorkManagerFactory;

public class ResourceHelper {

    /*
     * Returns the name of the action service registered for the resource and action,
     * or the name of the built-in action for the given action type.
     */
    public static String getInbuiltActionClass(ServiceLocator serviceLocator, String resourceName, String action) {
        // The part of resourceName after the last '.' is joined to the action. For example,
        // "...HeapRetainedResourceAttributes" and "slow" become
        // "HeapRetainedResourceAttributes-slow". A name with no '.' is used whole.
        String actionClass = resourceName.substring(resourceName.lastIndexOf('.') + 1, resourceName.length()) + "-" + action;
        // A service registered under the composed name takes precedence over every built-in action
        // below.
        RCMAction rcmAction = serviceLocator.getService(RCMAction.class, actionClass);
        if (rcmAction != null) {
            return actionClass;
        }
        if (action.equals("shutdown")) {
            return "UsageNotificationShutdownAction";
        } else if (action.equals("notify")) {
            return "UsageNotificationNotifyAction";
        } else if (action.equals("slow")) {
            return "UsageNotificationSlowDownAction";
        } else if (action.equals("fail")) {
            return "UsageNotificationFailAction";
        } else if (action.equals("fairshare")) {
            return "UsageNotificationSlowDownActionForFS";
        } else if (action.equals("restart")) {
            return "UsageNotificationRestartAction";
        }
        // Unknown actions yield null, so callers must handle a missing action class.
        return null;
    }

    /*
     * Shutdown, fail and restart actions on resources that are not polling based are treated as constraints
     */
    public static boolean isConstraint(String resourceName, String action) {
        // Polling based resources are never constraints, whatever the action.
        if (pollingBasedResources.contains(resourceName)) {
            return false;
        }
        if (action.equals("shutdown")
                || action.equals("fail")
                || action.equals("restart")) {
            return true;
        }
        return false;
    }

    /**
     * The result is always "UsageConstraint", whatever the resource.
     */
    public static String whichTypeOfConstraint(String resourceName) {
        return "UsageConstraint";
    }

    /**
     * isFairShare does not affect the result. Names not listed fall back to "UsageNotification".
     */
    public static String whichTypeOfNotification(String resourceName, boolean isFairShare) {
        if ("com.oracle.weblogic.rcm.framework.base.HeapAllocatedResourceAttributes".equals(resourceName)) {
            return "HeapAllocatedNotification";
        }
        else if ("com.oracle.weblogic.rcm.framework.base.HeapRetainedResourceAttributes".equals(resourceName)) {
            return "HeapRetainedNotification";
        }
        else if ("com.oracle.weblogic.rcm.framework.base.ThreadCPUResourceAttributes".equals(resourceName)) {
            return "CustomizableNotification";
        }
        return "UsageNotification";
    }

    public static long getValuesForResource(String resourceName, long value) {
        if (resourceName.equals("com.oracle.weblogic.rcm.framework.base.HeapRetainedResourceAttributes")) {
            //converting MB to bytes for Heap Retained
            return value * 1024 * 1024;
        }
        return value;
    }

    public static long convertingValuesForResourceRuntimeMBeans(String resourceName, long value) {
        if (resourceName.equals("com.oracle.weblogic.rcm.framework.base.HeapRetainedResourceAttributes")) {
            //converting bytes to MB for Heap Retained
            return value / (1024 * 1024);
        }
        return value;
    }

    /*
     * Returns the maximum possible value based on the type of resource
     */
    public static long getMaxValueForResource(String resourceName) {
        // CPU is bounded at 100. Names other than these two return 0.
        if (resourceName.equals("com.oracle.weblogic.rcm.framework.base.ThreadCPUResourceAttributes")) {
            return 100;
        }
        if (resourceName.equals("com.oracle.weblogic.rcm.framework.base.HeapRetainedResourceAttributes")) {
            long maxMemForSystem = Runtime.getRuntime().maxMemory();
            // The multiplication happens before the division to keep integer precision. For
            // example, a maxMemory of 1000 with a 10 percent reserve returns 900.
            long reservedMemForSystem = ((RCMHelper.RESERVED_PERCENTAGE_MEMORY_FOR_SYSTEM * maxMemForSystem)/100);
            return (maxMemForSystem - reservedMemForSystem);
        }
        return 0;
    }

    /**
     * The same separator joins partition names and keys in ATTRIBUTES_TUPLE_MAP.
     */
    public static final String SEPARATOR = "#$#";

    public static String getPartitionDomainName(String rcmResourceType, String partitionName) {
        return rcmResourceType + SEPARATOR + partitionName;
    }

    public static String getPartitionName(String domainName) {
        // This expects SEPARATOR to be present in domainName. For example, "X#$#p1-cumulative"
        // yields "p1", because everything from the first "-cumulative" onward is dropped.
        int index =  domainName.indexOf(SEPARATOR);
        String partitionName = domainName.substring(index + SEPARATOR.length());
        index = partitionName.indexOf("-cumulative");
        if (index != -1) {
            partitionName = partitionName.substring(0, index);
        }
        return partitionName;
    }

    private static final Set<String> pollingBasedResources =
            new HashSet<String>(Arrays.asList(
                    "com.oracle.weblogic.rcm.framework.base.ThreadCPUResourceAttributes",
                    "com.oracle.weblogic.rcm.framework.base.HeapRetainedResourceAttributes")
            );

    /**
     * Check if the resource is Polling based or not
     * @param attrName the attribute name which needs to be verified
     * @return true if the input attribute is polling based, otherwise false
     */
    public static boolean isPollingBasedResources(String attrName) {
        if (pollingBasedResources.contains(attrName)) {
            return true;
        }
        return false;
    }

    /**
     * This single flag is shared by the whole JVM, not kept per partition or per ResourceContext.
     */
    public static final AtomicBoolean REQUEST_FOR_HIGH_ACCURACY_NOTIFICATION_IN_QUEUE = new AtomicBoolean(false);

    /**
     * Requests a high accuracy update from the ResourceContext.
     * If some request is already queued, then don't queue another request.
     * Currently it is only applicable for heap retained attribute
     * @param attrName the attribute name which needs to be verified
     * @param rc the ResourceContext for which the accuracy level should be changed if attribute is Heap Retained
     * @return returns true if request for high accuracy is sent else false
     */
    public static boolean requestForHighAccuracyNotification(String attrName, ResourceContext rc) {
        if (!attrName.equals("com.oracle.weblogic.rcm.framework.base.HeapRetainedResourceAttributes")) {
            return false;
        }
        if (rc == null) {
            return false;
        }
        // compareAndSet lets only one caller, across all threads and all ResourceContexts, issue
        // the request. The flag stays set until receivedHighAccuracyNotification clears it, and no
        // new request is sent until then.
        boolean status = REQUEST_FOR_HIGH_ACCURACY_NOTIFICATION_IN_QUEUE.compareAndSet(false, true);
        if (status) {
            rc.requestAccurateUpdate(ResourceAccuracy.HIGH);
        }
        return status;
    }

    /**
     * Once the notification is received, flag REQUEST_FOR_HIGH_ACCURACY_NOTIFICATION_IN_QUEUE is reset
     * Currently it is only applicable for heap retained attribute
     * @param attrName the attribute name which needs to be verified
     */
    public static void receivedHighAccuracyNotification(String attrName) {
        if (!attrName.equals("com.oracle.weblogic.rcm.framework.base.HeapRetainedResourceAttributes")) {
            return;
        }
        REQUEST_FOR_HIGH_ACCURACY_NOTIFICATION_IN_QUEUE.set(false);
    }

    private static final int FAIR_SHARE_BEGIN_THRESHOLD_PERCENTAGE = 10;

    private static final int MIN_SLOW_PERCENTAGE = 0;

    private static final int MAX_SLOW_PERCENTAGE = 100;

    public static long getBeginThresholdForResource(String resourceName, long threshold) {
        // Integer arithmetic truncates the ten percent. A threshold of 1000 begins at 900, and a
        // threshold of 15 begins at 14.
        return threshold - ((FAIR_SHARE_BEGIN_THRESHOLD_PERCENTAGE * threshold) / 100);
    }

    /*
     * When Fair Share begins, margin should be equal to the difference between partition threshold and
     * shutdown value if shutdown value is set, or else it should be equal to the difference between
     * threshold and the max available value for the attribute.
     */
    public static long getMarginForResource(String attrName, long threshold, long shutdownTriggerValue) {
        long totalAvailableMemForPartition = getMaxValueForResource(attrName);
        long slowMargin;

        if (shutdownTriggerValue != 0) {
            // A shutdown value at or above the maximum is capped, so the margin never extends past
            // the maximum available value.
            if(shutdownTriggerValue < totalAvailableMemForPartition) {
                slowMargin = shutdownTriggerValue - threshold;
            }
            else {
                slowMargin = totalAvailableMemForPartition - threshold;
            }
        }
        else {
            // The difference is cast to double before multiplying, so the product of two
            // byte-sized heap values cannot overflow long. For example, a maximum of 1000 and a
            // threshold of 400 give round(600·400/1000) = 240. The divisor is
            // getMaxValueForResource, which is nonzero only for the CPU and heap retained names.
            slowMargin = Math.round((double)(totalAvailableMemForPartition - threshold) * threshold / totalAvailableMemForPartition);
        }
        return slowMargin;
    }

    /*
     * Sum of the slow percentages due to partition usage and system usage, limited to 0..100.
     */
    public static int calculateTotalSlowPercentageForPartition(
                                        String partitionName, String attrName,
                                        long threshold, long shutdownThreshold, long usage,
                                        long overallUsage, long maxOverallLimit) {

        double slowPercentageForPartition = calculateSlowPercentageBasedOnPartitionUsage(
                                                    partitionName, attrName, threshold, shutdownThreshold, usage);

        slowPercentageForPartition += calculateSlowPercentageBasedOnSystemUsage(
                partitionName, attrName, threshold, usage, overallUsage, maxOverallLimit);

        // Each part is already limited to 0..100, but their sum can reach 200, so it is clamped
        // again.
        slowPercentageForPartition = verifySlowPercentage(slowPercentageForPartition);

        if (RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("[ResourceHelper] : " +
                    partitionName + " : " + attrName + " : " +
                    "Overall Slow Percentage for Partition : "
                    + slowPercentageForPartition);
        }

        // The clamped double is rounded to the nearest integer, with halves rounding up.
        return (int) Math.round(slowPercentageForPartition);
    }

    /*
     * Slowing begins once the usage exceeds the threshold reduced by
     * FAIR_SHARE_BEGIN_THRESHOLD_PERCENTAGE percent. Beyond that the slow percentage
     * grows logarithmically with the portion of the margin used up, limited to 0..100.
     */
    public static int calculateSlowPercentageBasedOnPartitionUsage(
                                        String partitionName, String attrName,
                                        long threshold, long shutdownThreshold, long usage) {

        long slowActionBegins = getBeginThresholdForResource(attrName, threshold);
        long slowMargin = getMarginForResource(attrName, threshold, shutdownThreshold);
        long maxAllowedUsage = slowActionBegins + slowMargin;


        double slowPercentageDueToPartitionUsage = 0;
        double portion_of_margin_used_up = 0;
        // Usage at or below the begin threshold yields no partition-based slowing.
        if (usage > slowActionBegins) {
            // The long divisor is widened to double, so a zero margin gives Infinity, which is
            // clamped to 100. A negative margin gives a negative portion whose log is NaN. NaN
            // passes verifySlowPercentage unchanged, and Math.round turns it into 0.
            portion_of_margin_used_up = (double) (usage - slowActionBegins) / (maxAllowedUsage - slowActionBegins);
            // Slowing rises as 30·ln(16·portion), so it is 0 when a sixteenth of the margin is
            // used up and about 83 when the whole margin is used. For example, a portion of 0.5
            // gives 30·ln 8 ≈ 62. Portions below 1/16 give negative values, which are clamped to
            // 0.
            slowPercentageDueToPartitionUsage = 30 * Math.log(portion_of_margin_used_up * 16.00);
            slowPercentageDueToPartitionUsage = verifySlowPercentage(slowPercentageDueToPartitionUsage);

        }

        if (RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("[ResourceHelper] : " +
                    partitionName + " : " + attrName + " : " +
                    "Slow Percentage due to Partition Usage : "
                    + slowPercentageDueToPartitionUsage + ", " +
                    "usage : " + usage + ", "  +
                    "slowActionBegins : " + slowActionBegins + ", " +
                    "maxAllowedUsage : " + maxAllowedUsage + ", " +
                    "portion_of_margin_used_up : " + portion_of_margin_used_up);
        }

        return (int) Math.round(slowPercentageDueToPartitionUsage);
    }

    /*
     * Slow percentage grows exponentially with the ratio of overall usage to the overall limit
     * and is scaled by the partition's usage relative to its threshold. No slowing is applied
     * when no overall limit is set (-1).
     */
    public static int calculateSlowPercentageBasedOnSystemUsage (
                                        String partitionName, String attrName, long threshold,
                                        long usage, long overallUsage, long maxOverallLimit) {

        double slowPercentageDueToSystemUsage = 0;
        // -1 means no overall limit is set, so the system share stays 0.
        if (maxOverallLimit != -1) {
            double portion_of_margin_used_up = (double) overallUsage / maxOverallLimit;
            // e^(4.86·ratio) is 1 at ratio 0, about 11.4 at ratio 0.5 and about 129 at ratio 1. It
            // reaches the 100 cap at a ratio of about 0.948 and is clamped before scaling.
            double slow_percentage_overall = Math.exp(4.86 * portion_of_margin_used_up);

            slow_percentage_overall = verifySlowPercentage(slow_percentage_overall);
            // This scales the system factor by the partition's usage relative to its threshold.
            // Usage equal to the threshold keeps the factor, and usage at half the threshold
            // halves it. The result is clamped again because usage may exceed the threshold.
            slowPercentageDueToSystemUsage = (slow_percentage_overall * usage / threshold);
            slowPercentageDueToSystemUsage = verifySlowPercentage(slowPercentageDueToSystemUsage);

            if (RCMHelper.isDebugEnabled()) {
                RCMHelper.debug("[ResourceHelper] : " +
                        partitionName + " : " + attrName + " : " +
                        "Slow Percentage due to System Usage : "
                        + slowPercentageDueToSystemUsage + ", " +
                        "overallUsage : " + overallUsage + ", " +
                        "maxOverallLimit : " + maxOverallLimit + ", " +
                        "portion_of_margin_used_up : " + portion_of_margin_used_up + ", " +
                        "slow_percentage_overall : " + slow_percentage_overall + ", " +
                        "usage : " + usage + ", " +
                        "threshold : " + threshold);
            }

        }

        return (int) Math.round(slowPercentageDueToSystemUsage);
    }

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    private static double verifySlowPercentage(double percentage) {
        if(percentage < MIN_SLOW_PERCENTAGE)
            return MIN_SLOW_PERCENTAGE;

        if(percentage > MAX_SLOW_PERCENTAGE)
            return MAX_SLOW_PERCENTAGE;

        return percentage;
    }

    /**
     * Converts a slow percentage into a slow extent, one step per 10 percent (rounded).
     * @param slowPercentage the slow percentage
     * @return the slow extent
     */
    public static int getSlowExtentForGivenPercentage(int slowPercentage) {
        // Dividing by 10D avoids integer division, and Math.round rounds halves up. So 45 gives 5,
        // 44 gives 4 and 100 gives 10.
        return (int)Math.round(slowPercentage / 10D);
    }

    private static final Map<String, AttributesTuple> ATTRIBUTES_TUPLE_MAP = new HashMap<String, AttributesTuple>();

    static {
        // Keys are built the same way getAttributesTuple builds its lookup key. Any other
        // attribute and action pair has no entry. The map is written only in this static block.
        ATTRIBUTES_TUPLE_MAP.put("com.oracle.weblogic.rcm.framework.base.HeapRetainedResourceAttributes" + SEPARATOR +
                                 "notify",
                                 new AttributesTuple(false, 1, ResourceAccuracy.LOW));

        ATTRIBUTES_TUPLE_MAP.put("com.oracle.weblogic.rcm.framework.base.HeapRetainedResourceAttributes" + SEPARATOR +
                                 "slow",
                                 new AttributesTuple(false, 1, ResourceAccuracy.HIGH));

        ATTRIBUTES_TUPLE_MAP.put("com.oracle.weblogic.rcm.framework.base.HeapRetainedResourceAttributes" + SEPARATOR +
                                 "shutdown",
                                 new AttributesTuple(false, RCMHelper.NUMBER_OF_HIGH_NOTIFICATIONS_FOR_HEAP_RESOURCE_TO_SHUTDOWN, ResourceAccuracy.HIGH));

        ATTRIBUTES_TUPLE_MAP.put("com.oracle.weblogic.rcm.framework.base.HeapRetainedResourceAttributes" + SEPARATOR +
                                 "restart",
                                 new AttributesTuple(false, RCMHelper.NUMBER_OF_HIGH_NOTIFICATIONS_FOR_HEAP_RESOURCE_TO_SHUTDOWN, ResourceAccuracy.HIGH));

        ATTRIBUTES_TUPLE_MAP.put("com.oracle.weblogic.rcm.framework.base.HeapRetainedResourceAttributes" + SEPARATOR +
                                 "fairshare",
                                 new AttributesTuple(false, 1, ResourceAccuracy.HIGH));

        ATTRIBUTES_TUPLE_MAP.put("com.oracle.weblogic.rcm.framework.base.ThreadCPUResourceAttributes" + SEPARATOR +
                                 "notify",
                                 new AttributesTuple(true, RCMHelper.MAX_NUMBER_OF_NOTIFICATIONS, ResourceAccuracy.HIGHEST));

        ATTRIBUTES_TUPLE_MAP.put("com.oracle.weblogic.rcm.framework.base.ThreadCPUResourceAttributes" + SEPARATOR +
                                 "slow",
                                 new AttributesTuple(true, RCMHelper.MAX_NUMBER_OF_NOTIFICATIONS, ResourceAccuracy.HIGHEST));

        ATTRIBUTES_TUPLE_MAP.put("com.oracle.weblogic.rcm.framework.base.ThreadCPUResourceAttributes" + SEPARATOR +
                                 "shutdown",
                                 new AttributesTuple(true, RCMHelper.MAX_NUMBER_OF_NOTIFICATIONS, ResourceAccuracy.HIGHEST));

        ATTRIBUTES_TUPLE_MAP.put("com.oracle.weblogic.rcm.framework.base.ThreadCPUResourceAttributes" + SEPARATOR +
                                 "restart",
                                 new AttributesTuple(true, RCMHelper.MAX_NUMBER_OF_NOTIFICATIONS, ResourceAccuracy.HIGHEST));

        ATTRIBUTES_TUPLE_MAP.put("com.oracle.weblogic.rcm.framework.base.ThreadCPUResourceAttributes" + SEPARATOR +
                                 "fairshare",
                                 new AttributesTuple(true, RCMHelper.MAX_NUMBER_OF_NOTIFICATIONS, ResourceAccuracy.HIGHEST));
    }

    /**
     * Notification requirements for a resource attribute and action.
     */
    public static class AttributesTuple {
        private final boolean isAverageBased;

        private final int numOfNotificationsRequired;

        private final ResourceAccuracy minResourceAccuracyNotificationRequired;

        public AttributesTuple(boolean isAverageBased, int numOfNotificationsRequired, ResourceAccuracy minResourceAccuracyNotificationRequired) {
            this.isAverageBased = isAverageBased;
            this.numOfNotificationsRequired = numOfNotificationsRequired;
            this.minResourceAccuracyNotificationRequired = minResourceAccuracyNotificationRequired;
        }

        public boolean isAverageBased() {
            return isAverageBased;
        }

        public int getNumOfNotificationsRequired() {
            return numOfNotificationsRequired;
        }

        public ResourceAccuracy getMinResourceAccuracyNotificationRequired() {
            return minResourceAccuracyNotificationRequired;
        }
    }

    /**
     * Looks up the notification requirements for the given attribute and action.
     *
     * @param attrName the attribute name
     * @param action the action type
     * @return the matching tuple, or null if none is registered
     */
    public static AttributesTuple getAttributesTuple(String attrName, String action) {
        // This returns null for any pair not put in the static block. Callers must handle the
        // null.
        AttributesTuple attributesTuple = ATTRIBUTES_TUPLE_MAP.get(attrName + SEPARATOR + action);
        if (attributesTuple == null && RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("[ResourceHelper] : Unable to find attributes tuple based on " + attrName + SEPARATOR + action + "from map : " + ATTRIBUTES_TUPLE_MAP);
        }

        return attributesTuple;
    }

    /**
     * Returns TimerManager based on partitionName
     * @param name the name of the TimerManager
     * @param policy the Dispatch Policy
     * @param partitionName null for the domain (for cluster/server) and actual partition name for partition
     * @return TimerManager obtained in the respective environment
     */
    public static TimerManager getTimerManager(String name, String policy, String partitionName) {
        if (partitionName == null) {
            ComponentInvocationContextManager cicm =
                    ComponentInvocationContextManager.getInstance();
            ComponentInvocationContext globalCic =
                    cicm.createComponentInvocationContext("DOMAIN");
            // The timer manager is looked up while the domain invocation context is current. That
            // context stays current only for the try block.
            try (ManagedInvocationContext mic = ComponentInvocationContextManager.getInstance(kernelId).
                    setCurrentComponentInvocationContext(globalCic)) {
                // With no dispatch policy, the system work manager's name is used.
                if (policy == null) {
                    policy = WorkManagerFactory.getInstance().getSystem().getName();
                }

                return TimerManagerFactory.getTimerManagerFactory().getTimerManager(name, policy);
            }
        }
        else {
            ComponentInvocationContextManager cicm =
                    ComponentInvocationContextManager.getInstance();
            ComponentInvocationContext partitionCic =
                    cicm.createComponentInvocationContext(partitionName);
            // The same lookup is made under the partition's context, so the timer manager is
            // obtained for that partition.
            try (ManagedInvocationContext mic = ComponentInvocationContextManager.getInstance(kernelId).
                    setCurrentComponentInvocationContext(partitionCic)) {
                if (policy == null) {
                    policy = WorkManagerFactory.getInstance().getSystem().getName();
                }
                return TimerManagerFactory.getTimerManagerFactory().getTimerManager(name, policy);
            }
        }
    }

    /**
     * The kernel identity is fetched once, at class initialization, through a privileged action.
     * It is used only to switch invocation contexts.
     */
    private static final AuthenticatedSubject kernelId =
            (AuthenticatedSubject) AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());
}
