package com.oracle.weblogic.rcm.framework.base;

import javax.rcm.ResourceAttributes;

import org.jvnet.hk2.annotations.Contract;

/**
 * The attributes of a resource that RCM meters. Implementations are HK2 services
 * named by the resource type ("FileOpen", "HeapRetained", ...).
 */
@Contract
public interface RCMResourceAttributes extends ResourceAttributes {

    /**
     * @return true if the usage of the resource is sampled by a periodic timer task
     *         (non-JDK resources) instead of being reported by the JDK's resource meters
     */
    boolean representsTimerTask();
}
