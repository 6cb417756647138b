package com.oracle.weblogic.rcm.framework.base;

import java.util.Collections;
import java.util.List;

/**
 * Base of the RCM resource attributes. The name of an attributes class is its
 * fully-qualified class name, which is how the rest of RCM recognises the resource.
 */
public abstract class BaseResourceAttributes implements RCMResourceAttributes {

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public boolean representsTimerTask() {
        return false;
    }

    /**
     * @return the names (resource types) of the resources that are metered along with this one
     */
    public List<String> getSupplementResourceAttribute() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return getName();
    }
}
