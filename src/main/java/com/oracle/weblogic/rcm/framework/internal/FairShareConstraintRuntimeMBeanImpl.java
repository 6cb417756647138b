package com.oracle.weblogic.rcm.framework.internal;

import weblogic.management.ManagementException;
import weblogic.management.runtime.FairShareConstraintRuntimeMBean;
import weblogic.management.runtime.ResourceRuntimeMBean;

/**
 * Runtime MBean of a resource's fair-share constraint: activated while the partition is slowed down for its fair share.
 */
public class FairShareConstraintRuntimeMBeanImpl extends RCMRuntimeMBeanImpl implements FairShareConstraintRuntimeMBean {

    private boolean activated;
    private boolean activatedBeforeAction;

    public FairShareConstraintRuntimeMBeanImpl(String name, ResourceRuntimeMBean parent) throws ManagementException {
        super(name, parent);
    }

    @Override
    public synchronized boolean isActivated() {
        return activated;
    }

    /**
     * The partition is about to be slowed down (executing) or sped up for its fair share.
     */
    synchronized void recourseActionInitiated(boolean executing) {
        activatedBeforeAction = activated;
        activated = executing;
    }

    /**
     * The slow down or speed up was done; a failed one leaves the activation as it was before.
     */
    synchronized void recourseActionExecuted(boolean successful) {
        if (!successful) {
            activated = activatedBeforeAction;
        }
    }
}
