package com.oracle.weblogic.rcm.framework.base;

import java.util.Collections;
import java.util.List;

import javax.inject.Named;

import org.jvnet.hk2.annotations.Service;

/**
 * Heap retained by a partition. Collected objects give it back, so it is disposable.
 * The heap allocated by the partition is metered along with it (see HeapAllocatedNotification).
 */
@Service
@Named("HeapRetained")
public class HeapRetainedResourceAttributes extends BaseResourceAttributes {

    /**
     * Every call returns this same list; Collections.singletonList is immutable, so callers cannot
     * alter the supplement.
     */
    private static final List<String> SUPPLEMENTS = Collections.singletonList("HeapAllocated");

    @Override
    public boolean isDisposable() {
        return true;
    }

    @Override
    public List<String> getSupplementResourceAttribute() {
        return SUPPLEMENTS;
    }
}
