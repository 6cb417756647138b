/*
 * Extends the threshold counter for retained heap by asking for high-accuracy readings only when
 * they are needed. Three events lead to requestHighAccuracyNotification: low-accuracy readings
 * that hint at a crossing, a change of the configured value, and an allocation notice from
 * HeapAllocationGlobalStore. High-accuracy readings record the partition's and the overall
 * retained heap, can run a shutdown or fair-share action directly, and refresh the allocation
 * headroom registration. Once a slow or fair-share action runs, allocation listening stops and a
 * periodic timer takes over withdrawal; the timer cancels itself and re-registers when the action
 * is cleared. heapAllocationLock guards the allocation threshold shared with the store's
 * callbacks.
 */
package com.oracle.weblogic.rcm.framework.policy;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.framework.action.UsageNotificationRestartAction;
import com.oracle.weblogic.rcm.framework.action.UsageNotificationShutdownAction;
import com.oracle.weblogic.rcm.framework.action.UsageNotificationSlowDownAction;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.constant.ResourceHelper;
import com.oracle.weblogic.rcm.framework.core.RCMAction;
import com.oracle.weblogic.rcm.framework.policy.util.HeapAllocationGlobalStore;
import com.oracle.weblogic.rcm.framework.policy.util.HeapAllocationListener;

import javax.inject.Named;
import javax.rcm.ResourceDomain;

import jdk.management.resource.ResourceAccuracy;
import jdk.management.resource.ResourceContextFactory;
import jdk.management.resource.ResourceType;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

import weblogic.invocation.ComponentInvocationContext;
import weblogic.invocation.ComponentInvocationContextManager;
import weblogic.invocation.ManagedInvocationContext;
import weblogic.timers.Timer;
import weblogic.timers.TimerListener;
import weblogic.timers.TimerManager;

/**
 * Notification listener for retained heap usage.
 */
@Service
@PerLookup
@Named(value = "HeapRetainedNotification")
public class HeapRetainedNotification extends CustomizableNotification implements HeapAllocationListener, TimerListener {

    /**
     * The JVM maximum heap, read once at class load and used as the overall limit in fair-share
     * calculations.
     */
    private static final long MAX_OVERALL_USAGE_LIMIT = Runtime.getRuntime().maxMemory();
    /**
     * Stays -1 until the first high-accuracy reading; until then
     * registerForHeapAllocationNotification uses the domain's current usage instead.
     */
    private long lastKnownHeapRetained = -1;
    private long lastKnownOverallHeapRetained = -1;
    /**
     * Set by high-accuracy readings while the withdrawal timer exists and cleared at the end of
     * each tick, so each tick knows whether a fresh reading arrived.
     */
    private boolean highNotificationReceived = false;
    /**
     * At most one of isSlow and isShutdown is true, both derived from the action class in
     * setActionBoolean; fair share is tracked separately by isFairShare.
     */
    private boolean isSlow = false;
    private boolean isShutdown = false;
    /**
     * Non-null only while the withdrawal poll is scheduled; executeAction schedules at most one.
     */
    private Timer timer;
    /**
     * Allocation level at which a high-accuracy reading is requested; -1 means not registered with
     * the global store.
     */
    private long heapAllocatedThreshold = -1;
    private Object heapAllocationLock = new Object();

    @Override
    public void addAction(String name, long value, String action, String actionClass) throws IllegalArgumentException {
        super.addAction(name, value, action, actionClass);
        // Runs after the base update, so the type flags match the newly set action.
        setActionBoolean();
    }

    @Override
    public void updateAction(String name, long value, String action, String actionClass) throws IllegalArgumentException {
        super.updateAction(name, value, action, actionClass);
        setActionBoolean();
    }

    /**
     * Both flags are cleared first, so replacing an action never leaves a stale flag; shutdown and
     * restart actions are treated alike.
     */
    private void setActionBoolean() {
        RCMAction rcmAction = getRcmAction();
        isShutdown = false;
        isSlow = false;
        if (rcmAction instanceof UsageNotificationShutdownAction
                || rcmAction instanceof UsageNotificationRestartAction) {
            isShutdown = true;
        } else if (rcmAction instanceof UsageNotificationSlowDownAction) {
            isSlow = true;
        }
    }

    @Override
    public void setResourceDomainWrapper(ResourceDomainWrapper wrapper) {
        super.setResourceDomainWrapper(wrapper);
        // Registration reads beginThresholdValue and the wrapper, so it must follow the base setup
        // that sets them.
        registerForHeapAllocationNotification();
    }

    /**
     * Only stops allocation listening; the wrapper field itself is left as it is.
     */
    public void unsetResourceDomainWrapper() {
        unregisterFromHeapAllocationNotification();
    }

    @Override
    protected void handlePostConsume(ResourceDomain domain, long previousUsage, long currentUsage) {
        // The base counter runs first for every reading; the rest only adds high-accuracy handling
        // on top.
        super.handlePostConsume(domain, previousUsage, currentUsage);
        ResourceAccuracy accuracy = wrapper.getAccuracyFromJDKResourceId();
        if (accuracy == null) {
            accuracy = ResourceDomainWrapper.getDefaultAccuracy();
        }
        // Only readings at HIGH or above, in enum order, update the last known partition and
        // overall retained heap.
        if (accuracy.ordinal() >= ResourceAccuracy.HIGH.ordinal()) {
            lastKnownHeapRetained = currentUsage;
            lastKnownOverallHeapRetained = getOverallUsage();
            ResourceHelper.receivedHighAccuracyNotification(attrName);
            // Set the variable only if the timer is still present (not withdrawn)
            if (timer != null) {
                highNotificationReceived = true;
            }
            if (!isActionExecuted) {
                // A shutdown action runs at once on a HIGHEST reading while the threshold is
                // breached, instead of waiting for the counter.
                if (isShutdown && isThresholdBreached && accuracy.ordinal() == ResourceAccuracy.HIGHEST.ordinal()) {
                    executeAction(domain, previousUsage, currentUsage, currentUsage);
                } else {
                    // If fairshare and if below threshold compute usage based on system usage
                    if (isFairShare && currentUsage < this.beginThresholdValue) {
                        int slowPercentage = ResourceHelper.calculateSlowPercentageBasedOnSystemUsage(partitionName,
                                attrName, getValue(), currentUsage, lastKnownOverallHeapRetained, getMaxOverallUsageLimit());
                        int newSlowExtentForFairShare = ResourceHelper.getSlowExtentForGivenPercentage(slowPercentage);
                        if (newSlowExtentForFairShare > 0) {
                            executeAction(domain, previousUsage, currentUsage, currentUsage);
                        } else if (RCMHelper.isDebugEnabled()) {
                            debug("", "The slow extent based on system usage is 0. Nothing to do");
                        }
                    }
                    // Re-registers so the allocation headroom is recomputed from the new
                    // lastKnownHeapRetained.
                    registerForHeapAllocationNotification();
                }
            }
        } else if ((isSlow || isFairShare || isShutdown) &&
                (!isActionExecuted && currentUsage >= getValue() || isActionExecuted
                && currentUsage < getValue() && lastKnownHeapRetained >= getValue())) {
            requestHighAccuracyNotification();
        }
    }

    @Override
    protected void executeAction(ResourceDomain domain, long previousUsage, long currentUsage, long valueToUse) {
        super.executeAction(domain, previousUsage, currentUsage, valueToUse);
        // Unregister only if action was executed.
        if (isActionExecuted) {
            unregisterFromHeapAllocationNotification();
        }
        // we start the timer only if action was executed and the action contain fairshare or slowdown.
        if (isActionExecuted && (isSlow || isFairShare) && timer == null) {
            if (RCMHelper.isDebugEnabled()) {
                debug("", "Starting timer task to handle withdrawal of slow for " + partitionName);
            }
            TimerManager timerManager = ResourceHelper.getTimerManager("HeapNotification-TimerManager", null, partitionName);
            timer = timerManager.schedule(this, RCMHelper.SLOW_WITHDRAW_POLL_PERIOD, RCMHelper.SLOW_WITHDRAW_POLL_PERIOD);
        }
    }

    @Override
    protected void withdrawAction(ResourceDomain domain, long previousUsage, long currentUsage) {
        if (isSlow || isFairShare) {
            // Slow withdrawal is handled by the Timer functionality
            return;
        }
        // Other actions withdraw through the counter and then resume allocation listening.
        super.withdrawAction(domain, previousUsage, currentUsage);
        registerForHeapAllocationNotification();
    }

    @Override
    protected void withdrawActionIfExecuted() {
        // check if shutdown initiated for the partition as these may also be called by the timer thread
        if (isActionExecuted && !isPartitionShuttingDown(wrapper)) {
            // force skips fair-share stepping and withdraws outright, using the last high-accuracy
            // figures rather than a fresh reading; any withdrawal timer is then stopped.
            super.withdrawAction(wrapper, lastKnownHeapRetained, lastKnownHeapRetained, lastKnownOverallHeapRetained, getMaxOverallUsageLimit(), true);
            // Read into a local so cancel acts on the instance seen here even if the field changes
            // meanwhile.
            Timer slowWithdrawTimer = timer;
            if (slowWithdrawTimer != null) {
                slowWithdrawTimer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Requests a high accuracy notification for the resource context.
     */
    private void requestHighAccuracyNotification() {
        boolean status = ResourceHelper.requestForHighAccuracyNotification(wrapper.getResourceAttributes().getName(),
                wrapper.getJDKResourceContext());
        if (RCMHelper.isDebugEnabled()) {
            debug("REQUEST", "0 0 "  + (status ? "50" : "25"));
        }
    }

    private void registerForHeapAllocationNotification() {
        // Passes the headroom left before the begin threshold: with beginThresholdValue 800 and
        // lastKnownHeapRetained 500, 300 is passed, and the value the store returns becomes
        // heapAllocatedThreshold.
        synchronized (heapAllocationLock) {
            heapAllocatedThreshold = HeapAllocationGlobalStore.addHeapAllocationListener(partitionName, this,
                    beginThresholdValue - (lastKnownHeapRetained == -1 ? wrapper.getUsage() : lastKnownHeapRetained));
        }
    }

    public void unregisterFromHeapAllocationNotification() {
        synchronized (heapAllocationLock) {
            // Cleared under the lock, so a callback that takes the lock afterwards returns at
            // once.
            heapAllocatedThreshold = -1;
            HeapAllocationGlobalStore.removeHeapAllocationListener(partitionName, this);
        }
    }

    @Override
    public void notifyCurrentHeapAllocated(long heapAllocated) {
        synchronized (heapAllocationLock) {
            if (heapAllocatedThreshold == -1) {
                return;
            }
            // A precise reading is requested only once allocation reaches the registered level,
            // and only while the action is not in effect.
            if (heapAllocatedThreshold <= heapAllocated && !isActionExecuted) {
                if (RCMHelper.isDebugEnabled()) {
                    debug("", this + " : " + partitionName + "::"
                            + getName() + " : lastKnownHeapRetained=" + lastKnownHeapRetained + ", currentHeapAlloc="
                            + heapAllocated + " > heapAllocatedThreshold="
                            + heapAllocatedThreshold);
                }
                requestHighAccuracyNotification();
            }
        }
    }

    // Timer to check for lowering the current slow percentage
    @Override
    public void timerExpired(Timer timer) {
        // create CIC appropriate to partition
        // This avoid situations where the timer task might execute after
        // the partition CIC might have unwound.
        ComponentInvocationContext componentInvocationContext = createCIC(wrapper);
        try (ManagedInvocationContext mic = ComponentInvocationContextManager.getInstance()
                .setCurrentComponentInvocationContext(componentInvocationContext)) {
            handleTimerExpired(timer);
        }
    }

    /**
     * Each tick either asks for a reading, when none arrived since the last tick, or acts on the
     * last one. Below the begin threshold it withdraws without force, so fair share lowers its
     * extent step by step while slowdown is withdrawn outright.
     */
    private void handleTimerExpired(Timer timer) {
        // if no high-accuracy notification is received,
        // send a request for next period and continue with the expiry
        if (!highNotificationReceived) {
            requestHighAccuracyNotification();
        } else {
            if (lastKnownHeapRetained < beginThresholdValue) {
                // For fairshare and slowdown actions, perform the withdraw
                super.withdrawAction(wrapper, lastKnownHeapRetained, lastKnownHeapRetained, lastKnownOverallHeapRetained, getMaxOverallUsageLimit(), false);
            }
            // Once the executed flag clears, the timer passed in is cancelled, the field is
            // dropped and allocation listening resumes; otherwise the next tick checks again.
            if (!isActionExecuted) {
                // If action could be reset, stop the timer task and register
                // for heap allocation notification again
                if (timer != null) {
                    if (RCMHelper.isDebugEnabled()) {
                        debug("", "Stopping timer task which handles withdrawal of slow for " + partitionName);
                    }
                    timer.cancel();
                }
                this.timer = null;
                registerForHeapAllocationNotification();
            }
        }
        // reset the flag for next period
        highNotificationReceived = false;
    }

    @Override
    protected long getMaxOverallUsageLimit() {
        return MAX_OVERALL_USAGE_LIMIT;
    }

    @Override
    protected long getOverallUsage() {
        // Sums the HEAP_RETAINED meter of every resource context that has one; contexts without it
        // are skipped, and the result is 0 if none has one.
        return ResourceContextFactory.getInstance().contexts()
                .filter(e -> e.getMeter(ResourceType.HEAP_RETAINED) != null)
                .mapToLong(e -> e.getMeter(ResourceType.HEAP_RETAINED).getValue()).sum();
    }

    @Override
    protected void handleValueChange(long newValue) {
        // Asks for a fresh precise reading, so the new value is compared with the current retained
        // heap.
        requestHighAccuracyNotification();
    }

    private void debug(String header, String msg) {
        // Same layout as the base class's debug lines, with this class's tag.
        RCMHelper.debug("[HeapRetainedNotification] : " + partitionName + "::" + getName() + "::" + getValue()
                + "::" + (header.isEmpty() ? " " : header) + " " 
                + (System.currentTimeMillis() - START_TIME) + " " + msg);
    }
}
