/*
 * Keeps, per partition, the slow extent each resource has asked for and turns changes in the
 * partition's strongest request into slow or speed-up calls. getPartitionSlow records the
 * resource's extent, computes the partition maximum before and after, and passes only the
 * difference to SlowDownPartitionAction. Every public method is static synchronized, so all of
 * them share the class lock that guards the map.
 */
package com.oracle.weblogic.rcm.framework.action;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.constant.ResourceHelper;

import java.util.HashMap;

/**
 * A helper class tracking the slow down state of partitions.
 */
public class SlowDownActionHelper {

    /**
     * Upper bound on any partition's extent, computed once at class load from
     * RCMHelper.QUOTA_SLOW_PERCENTAGE.
     */
    private static final int MAX_SLOW_EXTENT;
    /**
     * Partition name to per-resource extents; entries are created on a partition's first request
     * and dropped only by clearPartitionSlowDownStateReference.
     */
    private static HashMap<String, PartitionSlowDownState> partitionSlowDownStateHashMap;

    static {
        MAX_SLOW_EXTENT = ResourceHelper.getSlowExtentForGivenPercentage(RCMHelper.QUOTA_SLOW_PERCENTAGE);
        partitionSlowDownStateHashMap = new HashMap<>();
    }

    /**
     * Returns true without acting when the capped maximum is unchanged; otherwise returns the
     * result of the slow or withdraw call. The entry is updated before that call, so a false
     * result leaves the new extent recorded.
     */
    public static synchronized boolean getPartitionSlow(int slowPercentage, String resourceName, String partitionName) {
        int newSlowExtent, previousSlowExtent, delta;
        boolean result;
        PartitionSlowDownState partitionSlowDownState = partitionSlowDownStateHashMap.get(partitionName);
        previousSlowExtent = 0;
        if(partitionSlowDownState == null) {
            // First time this partition asked for slow down
            partitionSlowDownState = new PartitionSlowDownState();
            partitionSlowDownStateHashMap.put(partitionName, partitionSlowDownState);
        } else {
            previousSlowExtent = partitionSlowDownState.getMaxSlowExtentForPartition();
        }
        partitionSlowDownState.addOrUpdateEntry(slowPercentage, resourceName);
        newSlowExtent = partitionSlowDownState.getMaxSlowExtentForPartition();
        if(RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("@@ The new slow extent for Partition("+partitionName+")is :"+newSlowExtent+"@@");
        }
        // Example: resources A at extent 2 and B at 4 give a previous maximum of 4; if B now maps
        // below 1 it is removed, the maximum becomes 2 and delta is -2.
        delta = newSlowExtent - previousSlowExtent;
        if(delta == 0) {
            // this partition already has requested slow extent in effect. Do nothing.
            if(RCMHelper.isDebugEnabled()) {
                RCMHelper.debug("@@ Partition("+partitionName+") is already in required state. Nothing to do. @@");
            }
            return true;
        } else {
            if(RCMHelper.isDebugEnabled()) {
                RCMHelper.debug("@@ Partition("+partitionName+") is going to be slow/un-slow by extent :"+delta+"@@");
            }
        }
        if (delta < 0) {
            // A negative delta is negated so Extent.getExtent gets a value in 1–10; getExtent
            // throws IllegalArgumentException for anything outside that range.
            result = SlowDownPartitionAction.withdrawSlowCondition(partitionName, SlowDownPartitionAction.Extent.getExtent(-1*delta));
        } else {
            result = SlowDownPartitionAction.slow(partitionName, SlowDownPartitionAction.Extent.getExtent(delta));
        }
        return result;
    }

    public static synchronized void restorePartitionFS(String partitionName) {
        // A null extent makes SlowDownPartitionAction perform a complete withdrawal; the stored
        // per-resource extents stay as they are.
        SlowDownPartitionAction.withdrawSlowCondition(partitionName, null);
    }

    public static synchronized void clearPartitionSlowDownStateReference (String partitionName) {
        // After removal the next getPartitionSlow call for this partition starts again from a
        // previous extent of 0.
        partitionSlowDownStateHashMap.remove(partitionName);
    }

    private static class PartitionSlowDownState {
        private HashMap<String, Integer> resourcesAskedForSlow;

        private PartitionSlowDownState() {
            resourcesAskedForSlow  = new HashMap<>();
        }

        private Integer getSlowExtentForGivenPercentage(int slowPercentage) {
            return ResourceHelper.getSlowExtentForGivenPercentage(slowPercentage);
        }

        /**
         * Example: stored extents 3 and 7 with MAX_SLOW_EXTENT of 5 give 5; an empty map gives 0.
         */
        public int getMaxSlowExtentForPartition() {
            if(resourcesAskedForSlow.isEmpty()) {
                return 0;
            } else {
                int slowExtent = resourcesAskedForSlow.values().stream().mapToInt(e -> e).max().getAsInt();
                if(slowExtent > MAX_SLOW_EXTENT) {
                    return MAX_SLOW_EXTENT;
                }
                return slowExtent;
            }
        }

        public void addOrUpdateEntry(int slowPercentage, String resourceName) {
            int extent = getSlowExtentForGivenPercentage(slowPercentage);
            // An extent below 1 removes the resource's entry, which is how a resource drops its
            // request.
            if(extent < 1) {
                resourcesAskedForSlow.remove(resourceName);
            } else {
                resourcesAskedForSlow.put(resourceName, extent);
            }
        }
    }
}
