/*
 * Reacts to a usage notification by logging a shutdown message for the domain's partition and then
 * shutting that partition down. The message carries the partition, resource name, current usage
 * and proposed usage as supplemental attributes. Each HK2 lookup creates a new instance.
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
@Named("UsageNotificationShutdownAction")
public class UsageNotificationShutdownAction extends UsageNotificationAction {

  @Override
  public boolean execute(ResourceDomain domain, long currentUsage, long proposedUsage) {
    String partitionName = getPartitionName(domain);

    if (RCMHelper.isDebugEnabled()) {
      RCMHelper.debug("@@ Executing [Shutdown Action] @@");
    }

    // The message is logged before the shutdown is attempted, so it is written whether or not the
    // shutdown succeeds.
    Loggable l = RCMLogger.logShutdownMessageLoggable();
    Properties properties = l.getSupplementalAttributes();
    properties.put("Shutdown Action Quota Reached For Partition", partitionName);
    properties.put("Resource Name", domain.getResourceAttributes().getName());
    properties.put("Current Usage", currentUsage);
    properties.put("Proposed Usage", proposedUsage);
    l.log();

    if (RCMHelper.isDebugEnabled()) {
      RCMHelper.debug("About to shutdown the partition " + partitionName);
    }

    // The action's result is exactly what shutdownPartition reports for the partition.
    return ShutdownPartitionAction.shutdownPartition(partitionName);
  }
}
