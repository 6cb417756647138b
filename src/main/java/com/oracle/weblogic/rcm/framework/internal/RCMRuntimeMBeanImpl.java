package com.oracle.weblogic.rcm.framework.internal;

import weblogic.management.ManagementException;
import weblogic.management.runtime.RuntimeMBean;

/**
 * Base of the RCM runtime MBeans: a named bean that lives under a parent bean of the runtime tree.
 */
abstract class RCMRuntimeMBeanImpl implements RuntimeMBean {

    private final String name;

    RCMRuntimeMBeanImpl(String name, RuntimeMBean parent) throws ManagementException {
        if (name == null || parent == null) {
            throw new ManagementException("Runtime MBean " + name + " of " + getClass().getSimpleName()
                    + " needs a name and a parent");
        }
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
