package com.oracle.weblogic.rcm.framework.policy;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.core.RCMAction;
import com.oracle.weblogic.rcm.framework.core.RCMInitializationService;
import com.oracle.weblogic.rcm.framework.internal.UpdateResourceRuntimeMBean;

import javax.inject.Inject;
import javax.rcm.ResourceDomain;

import org.glassfish.hk2.api.ServiceLocator;

import weblogic.invocation.ComponentInvocationContext;
import weblogic.invocation.ComponentInvocationContextManager;

/**
 * Base class for resource consumption policies that trigger an RCMAction.
 *
 */
public abstract class PolicyHelper {

    private String name;
    private long value;
    private String action;
    private String actionClass;
    private RCMAction rcmAction;

    @Inject
    protected ServiceLocator serviceLocator;


    /**
     * method invoked whenever a new target and associated action is added.
     *
     * @param name name of the action for display purposes only
     * @param value associated target value that is used for triggering an action
     * @param action app defined string representing action to trigger
     * @param actionClass performs action on the associated ResourceProvider
     */
    public void addAction(String name, long value, String action, String actionClass) throws IllegalArgumentException {
        this.name = name;
        this.value = value;
        this.action = action;
        this.actionClass = actionClass;
        if (actionClass != null) {
            // The action is looked up by its HK2 service name, and only when an action class is
            // given.
            rcmAction = serviceLocator.getService(RCMAction.class, actionClass);
        }
    }

    /**
     * method invoked whenever an existing target or action is modified.
     *
     * @param name name of the action for display purposes only
     * @param value associated target value that is used for triggering an action
     * @param action app defined string representing action to trigger
     * @param actionClass performs action on the associated ResourceProvider
     */
    public void updateAction(String name, long value, String action, String actionClass) throws IllegalArgumentException {
        this.name = name;
        // if an action going to be a new one then unset the notification flag
        if (this.action.equals(action) == false) {
            withdrawActionIfExecuted();
            this.action = action;
            this.actionClass = actionClass;
            this.rcmAction = serviceLocator.getService(RCMAction.class, actionClass);
        }
        // handleValueChange runs before this.value is updated, so getValue() inside it still
        // returns the old target and the new one arrives as the argument.
        if (this.value != value) {
            handleValueChange(value);
            this.value = value;
        }
    }

    protected abstract void handleValueChange(long newValue);

    protected abstract void withdrawActionIfExecuted();

    /**
     * method invoked whenever an existing target and associated action is removed.
     *
     * @param name name of the action for display purposes only
     */
    public void removeAction(String name) throws IllegalArgumentException {
        withdrawActionIfExecuted();
        this.name = null;
        // -1 marks that no target is set.
        this.value = -1;
        this.action = null;
        this.actionClass = null;
        this.rcmAction = null;
    }

    public String getName() {
        return name;
    }

    public long getValue() {
        return value;
    }

    public String getAction() {
        return action;
    }

    public String getActionClass() {
        return actionClass;
    }

    public RCMAction getRcmAction() {
        return rcmAction;
    }

    /**
     * Builds an invocation context for the partition that the domain belongs to.
     */
    protected ComponentInvocationContext createCIC(ResourceDomain resourceDomain) {
        String partitionName = getPartitionName(resourceDomain);
        ComponentInvocationContextManager cicMgr = ComponentInvocationContextManager.getInstance();
        return cicMgr.createComponentInvocationContext(partitionName);
    }

    protected String getPartitionName(ResourceDomain resourceDomain) {
        return RCMHelper.derivePartitionName(resourceDomain);
    }

    /**
     * The initiation is recorded before the action runs and the outcome after it. isActive true
     * executes the action and false withdraws it. The action is looked up again by its class name
     * here rather than taken from the cached rcmAction.
     */
    protected boolean executeRecourseAction(ResourceDomain domain, boolean isActive, long previousUsage, long currentUsage) {
        boolean isExecutionSuccessful = false;
        recordInitiatedRecourseAction(domain, isActive, currentUsage);
        RCMAction rcmAction = serviceLocator.getService(RCMAction.class, getActionClass());
        if (isActive) {
            isExecutionSuccessful = rcmAction.execute(domain, previousUsage, currentUsage);
        } else {
            isExecutionSuccessful = rcmAction.withdraw(domain, previousUsage, currentUsage);
        }
        recordRecourseAction(domain, isActive, isExecutionSuccessful, currentUsage);
        return isExecutionSuccessful;
    }

    protected void recordRecourseAction(ResourceDomain domain, boolean isActive, boolean isActionSuccessful, long usage) {
        if (isActionSuccessful) {
            recordSuccessfulRecourseAction(domain, isActive, usage);
        } else {
            recordFailedRecourseAction(domain, isActive, usage);

        }
    }

    protected void recordInitiatedRecourseAction(ResourceDomain domain, boolean isExecutingAction, long usage) {
        // "fairshare" actions are recorded through the fair-share counters with a fixed "slow"
        // argument. Every other action goes to the trigger counters under this policy's name.
        // action must be non-null here.
        if (action.equals("fairshare")) {
            UpdateResourceRuntimeMBean.getUpdateResourceRuntimeMBeanInstance().updateFairShareInitiated(domain, usage, isExecutingAction, "slow");
        } else {
            UpdateResourceRuntimeMBean.getUpdateResourceRuntimeMBeanInstance().updateTriggerInitiated(name, domain, usage, isExecutingAction, action);
        }
    }

    private void recordSuccessfulRecourseAction(ResourceDomain domain, boolean isExecutingAction, long usage) {
        if (action.equals("fairshare")) {
            UpdateResourceRuntimeMBean.getUpdateResourceRuntimeMBeanInstance().updateFairShareExecution(domain, usage, "slow",
                    isExecutingAction, true);
        } else {
            UpdateResourceRuntimeMBean.getUpdateResourceRuntimeMBeanInstance().updateTriggerExecution(name, domain, usage, action,
                    isExecutingAction, true);
        }
    }

    private void recordFailedRecourseAction(ResourceDomain domain, boolean isExecutingAction, long usage) {
        if (action.equals("fairshare")) {
            UpdateResourceRuntimeMBean.getUpdateResourceRuntimeMBeanInstance().updateFairShareExecution(domain, usage, "slow",
                    isExecutingAction, false);
        } else {
            UpdateResourceRuntimeMBean.getUpdateResourceRuntimeMBeanInstance().updateTriggerExecution(name, domain, usage, action,
                    isExecutingAction, false);
        }
    }

    protected boolean isPartitionShuttingDown(ResourceDomain resourceDomain) {
        String partitionName = getPartitionName(resourceDomain);
        // A domain without a partition name counts as shutting down, so callers skip the
        // withdrawal.
        if (partitionName == null) {
            return true;
        }
        return RCMInitializationService.getInstance().getPartitionLocknFlag(partitionName).isShuttingDown;
    }

}
