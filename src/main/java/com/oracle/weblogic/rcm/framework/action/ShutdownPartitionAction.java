/*
 * Halts a partition on a background thread and marks it as shutting down while that happens.
 * shutdownPartition looks the partition runtime up with kernel privileges and sets the
 * ResourceContextManager flag. It then schedules a halt on the system work manager; if the halt
 * throws PartitionLifeCycleException, the flag is cleared again.
 */
package com.oracle.weblogic.rcm.framework.action;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceContextManager;

import java.security.AccessController;

import weblogic.management.PartitionLifeCycleException;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.work.WorkAdapter;
import weblogic.work.WorkManagerFactory;

/**
 * A utility class with methods for RCM Actions to shutdown a Partition.
 */
class ShutdownPartitionAction {

  private static final ShutdownPartitionAction INSTANCE = new ShutdownPartitionAction();

  private static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject)AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

  private ShutdownPartitionAction() {
  }

  /**
   * Returns true whether or not a runtime exists for the name; the halt itself runs later, so its
   * outcome never reaches the caller.
   */
  public static boolean shutdownPartition(String partitionName) {
    boolean debugEnabled = RCMHelper.isDebugEnabled();
    RuntimeAccess runtimeAccess = ManagementService.getRuntimeAccess(KERNEL_ID);
    final PartitionRuntimeMBean partitionRuntime = runtimeAccess.getServerRuntime().
            lookupPartitionRuntime(partitionName);
    if (partitionRuntime != null) {

      // Set before scheduling so the partition is marked from the moment the halt is requested.
      ResourceContextManager.setPartitionShuttingDown(partitionName, true);
      if (debugEnabled) {
        RCMHelper.debug("Shutting down partition " + partitionName);
      }

      WorkManagerFactory.getInstance().getSystem().schedule(new WorkAdapter() {
                                                              @Override
                                                              public void run() {
                                                                try {
                                                                  // Runs on a system work manager thread, after
                                                                  // shutdownPartition has returned.
                                                                  partitionRuntime.halt();
                                                                } catch (PartitionLifeCycleException plex) {
                                                                  plex.printStackTrace();
                                                                  if (debugEnabled) {
                                                                    RCMHelper.debug("Partition Shutdown Failed for partition " +
                                                                            partitionName);
                                                                  }
                                                                  // Undoes the earlier mark so a partition whose halt
                                                                  // failed is not left flagged as shutting down.
                                                                  ResourceContextManager.setPartitionShuttingDown(partitionName, false);
                                                                }
                                                              }
                                                            }
      );
    }
    return true;
  }
}
