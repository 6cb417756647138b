/*
 * Turns a stream of usage readings for one resource domain into executing and withdrawing a
 * configured recourse action. postConsume installs the domain's invocation context and passes each
 * reading to handlePostConsume. That method drops readings that are not accurate enough,
 * optionally uses a sampled average instead, and runs a counter. The action runs after a required
 * number of consecutive readings at or above the begin threshold, and is withdrawn after the same
 * number below it. Fair-share actions go through handleSlowForFairShare instead, which recomputes
 * a slow percentage and remembers the extent it applied. The wrapper must be bound before readings
 * arrive, because handlePostConsume dereferences it.
 */
package com.oracle.weblogic.rcm.framework.policy;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.framework.action.UsageNotificationSlowDownActionForFS;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.constant.ResourceHelper;
import com.oracle.weblogic.rcm.framework.core.RCMNotification;
import com.oracle.weblogic.rcm.framework.core.RCMRegistrationService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.rcm.ResourceDomain;

import jdk.management.resource.ResourceAccuracy;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

import weblogic.invocation.ComponentInvocationContext;
import weblogic.invocation.ComponentInvocationContextManager;
import weblogic.invocation.ManagedInvocationContext;

@Service
@PerLookup
@Named("CustomizableNotification")
public class CustomizableNotification extends PolicyHelper implements RCMNotification {

    /**
     * Captured once at class load and shared by every instance, so debug lines from all
     * notifications print elapsed milliseconds on one time base.
     */
    protected static final long START_TIME = System.currentTimeMillis();

    @Inject
    protected RCMRegistrationService rcmRegistrationService;
    /**
     * Counts up toward numOfNotificationsRequired while usage is above the threshold, and down
     * toward zero while it is below after the action ran; it is reset at each crossing of the
     * threshold.
     */
    protected int notificationCount = 0;
    protected ResourceDomainWrapper wrapper = null;
    /**
     * Recomputed from the action's class in setRelevantVariables; it routes executeAction and
     * withdrawAction through the slow-percentage path.
     */
    protected boolean isFairShare = false;
    /**
     * Set only by a successful execution and cleared only by a successful withdrawal, so failed
     * attempts keep the previous state.
     */
    protected boolean isActionExecuted = false;
    protected int numOfNotificationsRequired;
    protected ResourceAccuracy minResourceAccuracyNotificationRequired;
    /**
     * Side of the threshold seen at the last counted reading; used to detect the exact reading
     * that crosses, so the counter is reset once per crossing.
     */
    protected boolean isThresholdBreached = false;
    /**
     * Records whether this instance is registered with the wrapper for averaged usage; comparing
     * it with the new attribute setting changes the registration only on a switch.
     */
    protected boolean useAverage;
    protected String partitionName = null;
    protected long beginThresholdValue;
    protected String attrName;
    /**
     * Extent last applied successfully by the fair-share path, 0 before any slow is applied; a
     * recomputation that maps to the same extent causes no action.
     */
    protected int slowExtentForFairShare = 0;

    @Override
    public void addAction(String name, long value, String action, String actionClass) throws IllegalArgumentException {
        super.addAction(name, value, action, actionClass);
        // Recomputes the derived fields because the action or value may have changed; this does
        // nothing until a wrapper is bound.
        setRelevantVariables();
    }

    @Override
    public void updateAction(String name, long value, String action, String actionClass) throws IllegalArgumentException {
        super.updateAction(name, value, action, actionClass);
        setRelevantVariables();
    }

    /**
     * Derives the partition and attribute names from the wrapper before calling
     * setRelevantVariables, which needs the attribute name to look up its tuple.
     */
    public void setResourceDomainWrapper(ResourceDomainWrapper wrapper) {
        this.wrapper = wrapper;
        partitionName = ResourceHelper.getPartitionName(wrapper.getName());
        this.attrName = wrapper.getResourceAttributes().getName();
        setRelevantVariables();
    }

    protected void setRelevantVariables() {
        // Actions can be added before a domain is bound; the derived fields are filled in later,
        // when setResourceDomainWrapper calls this method again.
        if (wrapper == null) {
            return;
        }
        isFairShare = getRcmAction() instanceof UsageNotificationSlowDownActionForFS;
        ResourceHelper.AttributesTuple attributesTuple = ResourceHelper.getAttributesTuple(this.attrName, getAction());
        // check and set if the notification is interested in average
        if (!useAverage && attributesTuple.isAverageBased()) {
            // Registers for an average over SAMPLING_PERIOD times MAX_NUMBER_OF_CYCLES; the
            // useAverage guard means repeated calls register only once.
            wrapper.addMemberInterestedInAverage(this, RCMHelper.SAMPLING_PERIOD * RCMHelper.MAX_NUMBER_OF_CYCLES);
        } else if (useAverage && !attributesTuple.isAverageBased()) {
            wrapper.removeMemberInterestedInAverage(this);
        }
        this.useAverage = attributesTuple.isAverageBased();
        // set the values that are dependant on the resource-attribute value
        this.numOfNotificationsRequired = attributesTuple.getNumOfNotificationsRequired();
        this.minResourceAccuracyNotificationRequired = attributesTuple.getMinResourceAccuracyNotificationRequired();
        // Fair-share actions begin at a threshold that ResourceHelper derives from the attribute
        // and the configured value; other actions begin exactly at the configured value.
        if (this.isFairShare) {
            this.beginThresholdValue = ResourceHelper.getBeginThresholdForResource(this.attrName, getValue());
        } else {
            this.beginThresholdValue = getValue();
        }
    }

    @Override
    public void postConsume(ResourceDomain domain, long previousUsage, long currentUsage) {
        // The context stays current for the whole handling, and the try-with-resources block
        // closes it when handling ends, including on an exception.
        ComponentInvocationContext componentInvocationContext = createCIC(domain);
        try (ManagedInvocationContext mic = ComponentInvocationContextManager.getInstance()
                .setCurrentComponentInvocationContext(componentInvocationContext)) {
            handlePostConsume(domain, previousUsage, currentUsage);
        }
    }

    protected void handlePostConsume(ResourceDomain domain, long previousUsage, long currentUsage) {
        final boolean DEBUG_ENABLED = RCMHelper.isDebugEnabled();

        ResourceAccuracy accuracy
                = this.wrapper.getAccuracyFromJDKResourceId();
        // A domain that reports no accuracy is treated as having the wrapper's default accuracy.
        if(accuracy == null)
            accuracy = ResourceDomainWrapper.getDefaultAccuracy();

        if (DEBUG_ENABLED) {
            debug(accuracy.name().toUpperCase(), currentUsage + "");
        }

        // Do not process the notification if accuracy is insufficient.
        if (accuracy.ordinal() < minResourceAccuracyNotificationRequired.ordinal()) {
            return;
        }
        long valueToCompareWith = currentUsage;
        // For average-based attributes, the wrapper's sampled average is compared with the
        // threshold instead of the single reading.
        if (useAverage) {
            // checks and sets the average for this notification.
            valueToCompareWith = this.wrapper.getAverage(RCMHelper.SAMPLING_PERIOD,
                    RCMHelper.MAX_NUMBER_OF_CYCLES);
            if (DEBUG_ENABLED) {
                debug("AVERAGE", valueToCompareWith + "");
                debug("NOTIFICATION_COUNT", notificationCount + "");
            }
        }

        // if above threshold
        if (beginThresholdValue <= valueToCompareWith) {
            if (!isThresholdBreached) {
                isThresholdBreached = true;
                notificationCount = 0; // as we recently crossed the threshold.
            }
            // Once a plain action has run, staying above the threshold changes nothing; fair share
            // keeps counting so it can rescale the slow percentage.
            if (isActionExecuted && !isFairShare) {
                return;
            }
            notificationCount++;
            if (DEBUG_ENABLED) {
                debug("INCREMENTED_NOTIFICATION_COUNT", notificationCount + "");
                debug("NUMBER_OF_NOTIFICATIONS_REQUIRED", numOfNotificationsRequired + "");
            }
            // Wraps the count so the action path runs again every numOfNotificationsRequired
            // readings: with 3 required, the count goes 3, then 4 becomes 1, then 2 and 3 again.
            // This also retries a plain action whose last attempt failed.
            if (notificationCount > numOfNotificationsRequired) {
                notificationCount -= numOfNotificationsRequired;
            }
            if (notificationCount == numOfNotificationsRequired) {
                executeAction(domain, previousUsage, currentUsage, valueToCompareWith);
            }
        } else {
            // On the reading that drops below, an executed action restarts the countdown from
            // numOfNotificationsRequired: with 3 required, the counts are 2, 1 and 0, and the
            // third reading below withdraws.
            if (isThresholdBreached) {
                isThresholdBreached = false;
                if (isActionExecuted) {
                    notificationCount = numOfNotificationsRequired; // if we have expired into withdrawAction cycle
                } else {
                    notificationCount = 0;
                }
            }
            if (!isActionExecuted) {
                return;
            }
            notificationCount--;
            if (DEBUG_ENABLED) {
                debug("DECREMENTED_NOTIFICATION_COUNT", notificationCount + "");
            }
            if (notificationCount == 0) {
                withdrawAction(domain, previousUsage, currentUsage);
            }
        }

    }

    /**
     * Counter-driven withdrawal; it takes the overall figures from the overridable getters and
     * never forces.
     */
    protected void withdrawAction(ResourceDomain domain, long previousUsage, long currentUsage) {
        withdrawAction(domain, previousUsage, currentUsage, getOverallUsage(), getMaxOverallUsageLimit(), false);
    }

    /**
     * force skips the fair-share recomputation and withdraws the action outright;
     * withdrawActionIfExecuted relies on this.
     */
    protected void withdrawAction(ResourceDomain domain, long previousUsage, long currentUsage, long overallUsage, long maxOverallUsageLimit, boolean force) {
        boolean status = false;
        if (isFairShare && !force) {
            status = handleSlowForFairShare(domain, previousUsage, currentUsage, currentUsage, overallUsage, maxOverallUsageLimit, false);
        } else {
            recordInitiatedRecourseAction(domain, false, currentUsage);
            // withdraw the action
            status = getRcmAction().withdraw(domain, previousUsage, currentUsage);
            recordRecourseAction(domain, false, status, currentUsage);   
            
            if(RCMHelper.isDebugEnabled()) {
                debug("TRIGGER-VECTOR", getValue() + " 0 " + (status ? "-50" : "-25"));
            }
        }
        // A successful withdrawal clears the executed flag and a failure leaves it set. For fair
        // share, the helper reports success only when the extent reaches 0, so partial reductions
        // keep the action marked as executed.
        isActionExecuted = isActionExecuted && !status;
    }

    /**
     * valueToUse is the value compared with the threshold (the average when averaging) and feeds
     * only the fair-share percentage; the plain action receives the raw previous and current
     * usage.
     */
    protected void executeAction(ResourceDomain domain, long previousUsage, long currentUsage, long valueToUse) {
        boolean status = false;
        if (isFairShare) {
            status = handleSlowForFairShare(domain, previousUsage, currentUsage, valueToUse, getOverallUsage(), getMaxOverallUsageLimit(), true);
        } else {
            recordInitiatedRecourseAction(domain, true, currentUsage);
            // execute the action 
            status = getRcmAction().execute(domain, previousUsage, currentUsage);
            recordRecourseAction(domain, true, status, currentUsage);
            
            if(RCMHelper.isDebugEnabled()) {
                debug("TRIGGER-VECTOR", getValue()+ " 0 " + (status ? "50" : "25"));
            }
        }
        // A successful execution marks the action as executed; a failed attempt never clears an
        // earlier success.
        isActionExecuted = isActionExecuted || status;
    }

    /**
     * Computes the partition's total slow percentage from the configured value, the partition's
     * shutdown trigger value, the reading and the overall usage and limit. It maps that percentage
     * to a discrete extent and calls the action only when the extent differs from the one last
     * applied.
     */
    private boolean handleSlowForFairShare(ResourceDomain domain, long previousUsage, long currentUsage, long valueToUse, long overallUsage, long maxOverallUsageLimit, boolean isExecuteAction) {
        boolean status = false;

        int slowPercentage = ResourceHelper.calculateTotalSlowPercentageForPartition(partitionName, attrName, getValue(),
                rcmRegistrationService.getShutDownTriggerValueForResourceForPartition(attrName, partitionName),
                valueToUse, overallUsage, maxOverallUsageLimit);
        int newSlowExtentForFairShare = ResourceHelper.getSlowExtentForGivenPercentage(slowPercentage);
        // An unchanged extent records nothing and returns false, so callers keep their executed
        // flag as it was.
        if (newSlowExtentForFairShare == slowExtentForFairShare) {
            if (RCMHelper.isDebugEnabled()) {
                debug("", "The new and current slow extent are same. Nothing to do");
            }
            return status;
        }
        // Executing at extent 0 would apply no slow, so it is skipped; a withdrawal down to extent
        // 0 still goes ahead.
        if (isExecuteAction && newSlowExtentForFairShare == 0) {
            if (RCMHelper.isDebugEnabled()) {
                debug("", "The new slow extent is 0. Nothing to do");
            }
            return status;
        }
        recordInitiatedRecourseAction(domain, isExecuteAction, currentUsage);

        if (isExecuteAction) {
            status = getRcmAction().execute(domain, previousUsage, currentUsage, slowPercentage);
        } else {
            status = getRcmAction().withdraw(domain, previousUsage, currentUsage, slowPercentage);
        }
        // The stored extent moves only on success, so after a failed call the next evaluation
        // still sees a different extent and calls the action again.
        if (status) {
            slowExtentForFairShare = newSlowExtentForFairShare;
        }
        if(RCMHelper.isDebugEnabled()) {
            if (isExecuteAction) {
                if(RCMHelper.isDebugEnabled())
                    debug("TRIGGER-VECTOR", getValue()+ " 0 " + (status ? "50" : "25"));
            } else {
                if(RCMHelper.isDebugEnabled())
                    debug("TRIGGER-VECTOR", getValue()+ " 0 " + (status ? "-50" : "-25"));
            }
        }       
        recordRecourseAction(domain, isExecuteAction, status, currentUsage);
        /**
         * If current action was not executed, but the next action was attempted
         * i.e slowExtentForFairShare > 0, set the flag to be false. since the
         * status is false for next action. next action means reduce slow extent
         * to 0.
         */
        if (status && !isExecuteAction && newSlowExtentForFairShare > 0) {
            return false;
        }
        return status;
    }

    /**
     * The base class reports -1 for both overall figures; HeapRetainedNotification overrides them
     * with heap values.
     */
    protected long getMaxOverallUsageLimit() {
        return -1;
    }

    protected long getOverallUsage() {
        return -1;
    }

    @Override
    protected void handleValueChange(long newValue) {
        // Do nothing as of now.
    }

    @Override
    protected void withdrawActionIfExecuted() {
        ResourceDomain resourceDomain = wrapper;
        // Forced withdrawal on the bound domain, using its current usage as both the previous and
        // the current reading; it is skipped while the partition is shutting down.
        if (isActionExecuted && !isPartitionShuttingDown(resourceDomain)) {
            long usage = resourceDomain.getUsage();
            withdrawAction(resourceDomain, usage, usage, getOverallUsage(), getMaxOverallUsageLimit(), true);
        }
    }

    /**
     * Each line holds the tag, partition, notification name, configured value, header (a single
     * space when empty), milliseconds since START_TIME, then the message.
     */
    private void debug(String header, String msg) {
        RCMHelper.debug("[CustomizableNotification] : " + this.partitionName + "::"
                + this.getName() + "::" + getValue() + "::" + (header.isEmpty() ? " " : header) + " "
                + (System.currentTimeMillis() - START_TIME) + " " + msg);
    }
}
