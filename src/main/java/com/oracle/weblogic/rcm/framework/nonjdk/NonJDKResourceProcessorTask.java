/*
 * The base for the timer listeners that NonJDKResourceManager schedules. Subclasses supply the
 * wrapper they report through, the attribute class name used to match them for removal, and the
 * delay and period handed to the timer manager. Debug lines are tagged with the concrete class's
 * simple name.
 */
package com.oracle.weblogic.rcm.framework.nonjdk;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;

import weblogic.timers.TimerListener;

/**
 * Periodic timer listener that accounts the consumption
 * of non-JDK resources
 */
public abstract class NonJDKResourceProcessorTask implements TimerListener {

  public abstract ResourceDomainWrapper getResourceDomainWrapper();

  public abstract String getResourceAttributeClassName();

  public abstract long getDelay();

  public abstract long getPeriod();

  public String getTaskName() {
    return getClass().getSimpleName();
  }

  protected void debug(String partitionName, String message) {
    RCMHelper.debug("[" + getTaskName() + "]::" + "[PartitionName = " + partitionName + "]::" + message);
  }

}
