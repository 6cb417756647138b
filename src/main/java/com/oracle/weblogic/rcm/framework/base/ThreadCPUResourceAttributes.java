package com.oracle.weblogic.rcm.framework.base;

import javax.inject.Named;

import org.jvnet.hk2.annotations.Service;

/**
 * CPU utilization of a partition, a percentage sampled by a timer task
 * (see CPUUtilizationProcessorTask). A rate, nothing to give back, so not disposable.
 */
@Service
@Named("CpuUtilization")
public class ThreadCPUResourceAttributes extends BaseResourceAttributes {

    @Override
    public boolean isDisposable() {
        return false;
    }

    @Override
    public boolean representsTimerTask() {
        return true;
    }
}
