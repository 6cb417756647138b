/*
 * Stores each listener with an absolute heap threshold and calls it back at most once. A listener
 * is removed and notified as soon as a reported allocation reaches its threshold.
 */
package com.oracle.weblogic.rcm.framework.policy.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HeapAllocationNotifier {

    private ConcurrentHashMap<HeapAllocationListener, Long> listenersMap = new ConcurrentHashMap<HeapAllocationListener, Long>();
    /**
     * Latest reported allocation, used as the base for thresholds of listeners added later.
     */
    private long lastKnownHeapAllocated = 0;

    public void updateHeapAllocationMetric(long previousUsage, long currentUsage) {
        lastKnownHeapAllocated = currentUsage;
        Set<HeapAllocationListener> set = listenersMap.keySet();
        for (HeapAllocationListener listener : set) {
            Long value = listenersMap.get(listener);
            // The null check covers a listener removed after the key set was read. The callback is
            // one-shot: a listener must be added again to hear further updates.
            if (value != null && value <= currentUsage) {
                listenersMap.remove(listener);
                listener.notifyCurrentHeapAllocated(currentUsage);
            }
        }

    }

    public long addListener(HeapAllocationListener listener, long threshold) {
        if (listener == null) {
            throw new RuntimeException("Provided listener is null");
        }
        try {
            // With 500 last reported and threshold 200, the stored value is 700; an update of 700
            // or more fires it.
            long notificationThreshold = lastKnownHeapAllocated + threshold;
            listenersMap.put(listener, notificationThreshold);
            return notificationThreshold;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1L;
        }

    }

    public void removeListener(HeapAllocationListener listener) {
        listenersMap.remove(listener);
    }

    public boolean hasListeners() {
        return listenersMap.size() > 0;
    }

}
