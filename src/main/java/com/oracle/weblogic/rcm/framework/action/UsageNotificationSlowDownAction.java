/*
 * Slows a partition when a usage notification fires, and relaxes the slowdown when the
 * notification is withdrawn. Both paths call SlowDownActionHelper.getPartitionSlow with a
 * percentage. Each then logs a message recording whether the helper reported success. The
 * three-argument execute and withdraw forward to the four-argument forms with fixed RCMHelper
 * percentages, so slowing and un-slowing differ only in the percentage passed. Each HK2 lookup
 * creates a new instance.
 */
package com.oracle.weblogic.rcm.framework.action;

import com.oracle.weblogic.rcm.framework.RCMLogger;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;

import java.util.Properties;

import javax.inject.Named;
import javax.rcm.ResourceDomain;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

import weblogic.logging.Loggable;

@Service
@PerLookup
@Named("UsageNotificationSlowDownAction")
public class UsageNotificationSlowDownAction extends UsageNotificationAction {

  /* unused in this class */
  protected boolean isFairshareSlow = false;

  /**
   * Resolves the partition from the domain and passes it, the resource name and the percentage to
   * the helper, returning the helper's result unchanged.
   */
  private boolean performPartitionSlow(ResourceDomain domain, int slowPercentage) {
    String partitionName = getPartitionName(domain);
    return SlowDownActionHelper.getPartitionSlow(
        slowPercentage, domain.getResourceAttributes().getName(), partitionName);
  }

  @Override
  public boolean execute(ResourceDomain domain, long previousUsage, long currentUsage) {
    // Uses the quota slow percentage, the value applied when the notification first fires.
    return this.execute(domain, previousUsage, currentUsage, RCMHelper.QUOTA_SLOW_PERCENTAGE);
  }

  @Override
  public boolean withdraw(ResourceDomain domain, long previousUsage, long currentUsage) {
    // Uses the separate withdraw percentage, which is what turns the shared helper call into an
    // un-slow.
    return this.withdraw(
        domain, previousUsage, currentUsage, RCMHelper.QUOTA_WITHDRAW_SLOW_PERCENTAGE);
  }

  @Override
  public boolean execute(
      ResourceDomain domain, long previousUsage, long currentUsage, int slowPercentage) {
    if (RCMHelper.isDebugEnabled()) {
      RCMHelper.debug("@@ Executing [Slow Down Action] @@");
    }

    // The slowdown runs before logging so that the logged message can include its result.
    boolean slowExecuted = this.performPartitionSlow(domain, slowPercentage);

    this.logExecuteMessage(
        getPartitionName(domain),
        domain.getResourceAttributes().getName(),
        previousUsage,
        currentUsage,
        slowExecuted);

    return slowExecuted;
  }

  @Override
  public boolean withdraw(
      ResourceDomain domain, long previousUsage, long currentUsage, int slowPercentage) {
    if (RCMHelper.isDebugEnabled()) {
      RCMHelper.debug("@@ Withdrawing [Slow Down Action] @@");
    }

    // This is the same helper call as execute; only the percentage argument distinguishes the
    // withdrawal.
    boolean unSlowExecuted = this.performPartitionSlow(domain, slowPercentage);
    this.logWithdrawMessage(
        getPartitionName(domain),
        domain.getResourceAttributes().getName(),
        previousUsage,
        currentUsage,
        unSlowExecuted);

    return unSlowExecuted;
  }

  private void logWithdrawMessage(
      String partitionName,
      String resourceName,
      long previousUsage,
      long currentUsage,
      boolean unSlowExecuted) {
    // The usages and the result flag are stored in the Properties as boxed Long and Boolean
    // values, and all entries are set before log() is called.
    Loggable l = RCMLogger.logUnSlowMessageLoggable();
    Properties properties = l.getSupplementalAttributes();
    properties.put("Un-Slow Action For Partition", partitionName);
    properties.put("Resource Name", resourceName);
    properties.put("Previous Usage", previousUsage);
    properties.put("Current Usage", currentUsage);
    properties.put("Was Required action to Un-Slow the Partition is executed?", unSlowExecuted);
    l.log();
  }

  private void logExecuteMessage(
      String partitionName,
      String resourceName,
      long previousUsage,
      long currentUsage,
      boolean slowExecuted) {
    // Mirrors logWithdrawMessage, but uses the slow loggable and keys that name the quota being
    // reached.
    Loggable l = RCMLogger.logSlowMessageLoggable();
    Properties properties = l.getSupplementalAttributes();
    properties.put("Slow Action Quota Reached For Partition", partitionName);
    properties.put("Resource Name", resourceName);
    properties.put("Previous Usage", previousUsage);
    properties.put("Current Usage", currentUsage);
    properties.put("Was Required action to Slow the Partition is executed?", slowExecuted);
    l.log();
  }
}
