/*
 * Receives the partition heap allocation once it reaches this listener's threshold.
 */
package com.oracle.weblogic.rcm.framework.policy.util;

public interface HeapAllocationListener {
    public void notifyCurrentHeapAllocated(long currentHeapAllocated);
}
