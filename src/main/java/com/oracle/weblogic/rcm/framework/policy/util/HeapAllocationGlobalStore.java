/*
 * Keeps one HeapAllocationNotifier per partition name in a static map. A notifier is created when
 * a partition gets its first listener and dropped once it has none. Usage updates go to the
 * partition's notifier, and updates for a partition without one are ignored.
 */
package com.oracle.weblogic.rcm.framework.policy.util;

import java.util.concurrent.ConcurrentHashMap;

public class HeapAllocationGlobalStore {
    private static final ConcurrentHashMap<String, HeapAllocationNotifier> PARTITION_NOTIFIER_MAP = new ConcurrentHashMap<String, HeapAllocationNotifier>();

    /**
     * Not synchronized, so it can run alongside adds and removes, relying on the concurrent map.
     */
    public static void updateHeapAllocationMetric(String partitionName, long previousUsage, long currentUsage) {
        HeapAllocationNotifier notifier = PARTITION_NOTIFIER_MAP.get(partitionName);
        if (notifier != null) {
            notifier.updateHeapAllocationMetric(previousUsage, currentUsage);
        }
    }
    /**
     * Synchronized so two first registrations cannot each create a notifier. Returns the absolute
     * threshold computed by the notifier.
     */
    public static synchronized long addHeapAllocationListener(String partitionName, HeapAllocationListener listener, long threshold) {
        HeapAllocationNotifier notifier = PARTITION_NOTIFIER_MAP.get(partitionName);
        if (notifier == null) {
            notifier = new HeapAllocationNotifier();
            PARTITION_NOTIFIER_MAP.put(partitionName, notifier);
        }
        return notifier.addListener(listener, threshold);
    }

    public static synchronized void removeHeapAllocationListener(String partitionName, HeapAllocationListener listener) {
        HeapAllocationNotifier notifier = PARTITION_NOTIFIER_MAP.get(partitionName);
        if (notifier == null) {
            return;
        }

        notifier.removeListener(listener);
        // A notifier created later starts with zero known allocation, so its thresholds count from
        // zero until the next update.
        if(!notifier.hasListeners()){
            PARTITION_NOTIFIER_MAP.remove(partitionName);
        }
    }
}
