/*
 * Restarts a partition on a background thread while marking it as shutting down for the rest of
 * the framework. restartPartition looks the partition up through kernel-privileged runtime access
 * and sets the ResourceContextManager shutting-down flag. It then schedules work on the system
 * work manager, which calls forceRestartPartition and compares the partition state before and
 * after. The method returns before the restart runs, so callers only learn that the request was
 * handed off; failures surface in logs, debug output or an exception on the work thread.
 */
package com.oracle.weblogic.rcm.framework.action;

import com.oracle.weblogic.rcm.framework.RCMLogger;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceContextManager;

import java.security.AccessController;
import java.util.Properties;

import weblogic.logging.Loggable;
import weblogic.management.PartitionLifeCycleException;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.work.WorkAdapter;
import weblogic.work.WorkManagerFactory;

/**
 * A utility class with methods for RCM Actions to restart a Partition.
 */
class RestartPartitionAction {

  private static final RestartPartitionAction INSTANCE = new RestartPartitionAction();
  /**
   * Kernel identity obtained once under a privileged action and passed to
   * ManagementService.getRuntimeAccess, so the server and partition runtime lookups run with
   * kernel privileges.
   */
  private static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject)AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

  private RestartPartitionAction() {
  }

  /**
   * Returns true in every case, including when no partition runtime exists for the name, in which
   * case nothing is scheduled and the flag is left untouched.
   */
  public static boolean restartPartition(String partitionName) {
    boolean debugEnabled = RCMHelper.isDebugEnabled();
    RuntimeAccess runtimeAccess = ManagementService.getRuntimeAccess(KERNEL_ID);
    // ServerRuntimeMBean to restart the partition using method forceRestartPartition
    final ServerRuntimeMBean serverRuntimeMBean = runtimeAccess.getServerRuntime();
    final PartitionRuntimeMBean partitionRuntime = runtimeAccess.getServerRuntime().
            lookupPartitionRuntime(partitionName);
    if (partitionRuntime != null) {

      // Set before the work is scheduled so the partition is already marked while the restart is
      // pending; only the failure path below clears it again.
      ResourceContextManager.setPartitionShuttingDown(partitionName, true);
      if (debugEnabled) {
        RCMHelper.debug("Restarting the partition " + partitionName);
      }

      WorkManagerFactory.getInstance().getSystem().schedule(new WorkAdapter() {
        @Override
        public void run() {
          // Captured before the restart so it can be compared with the state read back afterwards.
          PartitionRuntimeMBean.State partitionStateBeforeRestart = partitionRuntime.getInternalState();
          if (debugEnabled) {
            RCMHelper.debug("[" + partitionName + "] Initiating Partition Restart");
            RCMHelper.debug("[" + partitionName + "] Current Partition State: " + partitionStateBeforeRestart);
          }

          try {
              // The delay passed to the restart is read per partition from RCMHelper.
              serverRuntimeMBean.forceRestartPartition(partitionName,
                      RCMHelper.getRestartDelay(partitionName));
          } catch(PartitionLifeCycleException plex) {
              plex.printStackTrace();
              if (debugEnabled) {
                  RCMHelper.debug("forceRestartPartition operation failed for partition " + partitionName);
              }
              Loggable l = RCMLogger.logPartitionRestartUnsuccessfulErrorLoggable(plex);
              Properties properties = l.getSupplementalAttributes();
              properties.put("ServerRuntimeMBean#forceRestartPartition" +
                      " operation failed while attempting to restart partition: ",
                      partitionName);
              l.log();
              // Clears the flag set before scheduling; execution still continues to the state
              // comparison below.
              ResourceContextManager.setPartitionShuttingDown(partitionName, false);
          }

          // Looked up again instead of reusing partitionRuntime, and a partition with no runtime
          // after the call yields a null state.
          PartitionRuntimeMBean partitionRuntimeNew = runtimeAccess.getServerRuntime().
                  lookupPartitionRuntime(partitionName);
          PartitionRuntimeMBean.State partitionStateAfterRestart =
                  partitionRuntimeNew == null ? null : partitionRuntimeNew.getInternalState();
          // The same state before and after counts as a completed startup; a null state after the
          // restart never equals the earlier one, so it takes the failure branch.
          if(partitionStateBeforeRestart.equals(partitionStateAfterRestart)) {
            if (debugEnabled) {
              RCMHelper.debug("[" + partitionName + "] Partition Startup Complete");
              RCMHelper.debug("[" + partitionName + "] Current Partition State: " +
                  partitionStateAfterRestart);
            }
          } else {
            if (debugEnabled) {
              RCMHelper.debug("[" + partitionName + "] Partition Startup Failure");
              RCMHelper.debug("[" + partitionName + "] Current Partition State: " +
                  partitionStateAfterRestart);
            }
            // Thrown on the work manager thread, not to the caller of restartPartition, which has
            // already returned true.
            throw new RuntimeException("Restart operation Failed for partition [" +
                    partitionName +
                    "] .Partition state before restart and after restart is not same.");
          }
        }
      });
    }
    return true;
  }
}
