/*
 * Registers a separately named slow-down action that inherits all of its execute and withdraw
 * behaviour. Its constructor sets the fair-share flag.
 */
package com.oracle.weblogic.rcm.framework.action;

import javax.inject.Named;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

@Service
@PerLookup
@Named("UsageNotificationSlowDownActionForFS")
public class UsageNotificationSlowDownActionForFS extends UsageNotificationSlowDownAction {

  public UsageNotificationSlowDownActionForFS() {
    this.isFairshareSlow = true;
  }

}
