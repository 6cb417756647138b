package com.oracle.weblogic.rcm.framework.base;

import javax.inject.Named;

import org.jvnet.hk2.annotations.Service;

/**
 * Heap allocated by a partition: a running total that is never given back, so not disposable.
 * Metered as the supplement of HeapRetained.
 */
@Service
@Named("HeapAllocated")
public class HeapAllocatedResourceAttributes extends BaseResourceAttributes {

    @Override
    public boolean isDisposable() {
        return false;
    }
}
