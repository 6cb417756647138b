package com.oracle.weblogic.rcm.framework.base;

import javax.inject.Named;

import org.jvnet.hk2.annotations.Service;

/**
 * Active application threads of a partition, counted by a timer task
 * (see ActiveThreadsProcessorTask). A thread that ends gives its count back, so disposable.
 */
@Service
@Named("ActiveThreads")
public class ActiveThreadsResourceAttributes extends BaseResourceAttributes {

    @Override
    public boolean isDisposable() {
        return true;
    }

    @Override
    public boolean representsTimerTask() {
        return true;
    }
}
