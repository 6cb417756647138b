package com.oracle.weblogic.rcm.framework.internal;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

import weblogic.management.ManagementException;
import weblogic.management.runtime.RecourseActionEventVBean;
import weblogic.management.runtime.ResourceRuntimeMBean;
import weblogic.management.runtime.TriggerRuntimeMBean;

/**
 * Runtime MBean of a trigger of a resource: whether its recourse action is in effect, when it was last executed,
 * and the history of the latest recourse actions (executions and withdrawals).
 */
public class TriggerRuntimeMBeanImpl extends RCMRuntimeMBeanImpl implements TriggerRuntimeMBean {

    /** Number of recourse action events kept in the history; older ones are dropped. */
    static final int MAX_RECOURSE_ACTION_EVENTS = 10;

    private boolean activated;
    private boolean activatedBeforeAction;
    private Date lastTimeExecuted;
    private final Deque<RecourseActionEventVBean> history = new ArrayDeque<RecourseActionEventVBean>();

    public TriggerRuntimeMBeanImpl(String name, ResourceRuntimeMBean parent) throws ManagementException {
        super(name, parent);
    }

    @Override
    public synchronized boolean isActivated() {
        return activated;
    }

    @Override
    public synchronized Date getLastTimeExecuted() {
        return lastTimeExecuted;
    }

    @Override
    public synchronized RecourseActionEventVBean[] getRecourseActionEventsHistory() {
        return history.toArray(new RecourseActionEventVBean[0]);
    }

    /**
     * The recourse action is about to be executed (executing) or withdrawn: the trigger is activated or deactivated.
     */
    synchronized void recourseActionInitiated(boolean executing) {
        activatedBeforeAction = activated;
        activated = executing;
        if (executing) {
            lastTimeExecuted = new Date();
        }
    }

    /**
     * The recourse action was executed or withdrawn; a failed one leaves the activation as it was before.
     */
    synchronized void recourseActionExecuted(String action, boolean executing, boolean successful, long usage) {
        if (!successful) {
            activated = activatedBeforeAction;
        }
        if (history.size() == MAX_RECOURSE_ACTION_EVENTS) {
            history.removeFirst();
        }
        history.addLast(new RecourseActionEvent(new Date(), action, executing, successful, usage));
    }

    /**
     * One execution or withdrawal of a recourse action.
     */
    static final class RecourseActionEvent implements RecourseActionEventVBean {

        private final Date executionDate;
        private final String action;
        private final boolean active;
        private final boolean actionSuccessful;
        private final long usage;

        RecourseActionEvent(Date executionDate, String action, boolean active, boolean actionSuccessful, long usage) {
            this.executionDate = executionDate;
            this.action = action;
            this.active = active;
            this.actionSuccessful = actionSuccessful;
            this.usage = usage;
        }

        @Override
        public Date getExecutionDate() {
            return executionDate;
        }

        @Override
        public String getAction() {
            return action;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public boolean isActionSuccessful() {
            return actionSuccessful;
        }

        @Override
        public long getUsage() {
            return usage;
        }

        @Override
        public String toString() {
            return executionDate + " " + action + (active ? " executed" : " withdrawn")
                    + (actionSuccessful ? "" : " unsuccessfully") + " at usage " + usage;
        }
    }
}
