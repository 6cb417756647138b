package com.oracle.weblogic.rcm.framework.core;

import com.oracle.weblogic.rcm.framework.RCMLogger;

import java.io.OutputStream;
import java.security.AccessController;

import weblogic.diagnostics.image.ImageSourceCreationException;
import weblogic.diagnostics.image.PartitionAwareImageSource;
import weblogic.management.provider.ManagementService;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

/**
 * Resource Context diagnostic image generator
 */

public class RCMImageSource implements PartitionAwareImageSource {

  /** set by {@link #timeoutImageCreation()}, cleared again once the timeout has been handled or a new image begins */
  private volatile boolean timedOut = false;

  /**
   * The partition list is read before timedOut is reset, so a timeout raised during that lookup is
   * lost. The flag is checked before each partition. Once it is set, the remaining partitions are
   * skipped, but build() still runs and closes the document.
   */
  @Override
  public void createDiagnosticImage(OutputStream out) throws ImageSourceCreationException {
    AuthenticatedSubject kernelId = (AuthenticatedSubject) AccessController.doPrivileged(
        PrivilegedActions.getKernelIdentityAction());
    PartitionRuntimeMBean[] partitions =
        ManagementService.getRuntimeAccess(kernelId).getServerRuntime().getPartitionRuntimes();
    timedOut = false;

    RCMImageSourceBuilder risb = new RCMImageSourceBuilder(out);
    for (PartitionRuntimeMBean p : partitions) {
      if (timedOut) {
        handleTimeout();
        break;
      }

      risb.addPartition(p.getName());
    }

    risb.build();
  }

  /**
   * Everything is skipped and need to clean  the run-time information
   * to make next diagnostic image creation normal.
   */
  private void handleTimeout() {
    RCMLogger.logDiagnosticImageTimedOutLoggable().log();
    // Cleared so that the next image is not skipped at once.
    timedOut = false;
  }

  @Override
  public void timeoutImageCreation() {
    timedOut = true;
  }

  @Override
  public void createDiagnosticImage(String partitionName, OutputStream out) throws ImageSourceCreationException {
    // The flag is reset just before it is tested, so the else branch is taken only if
    // timeoutImageCreation runs in between.
    timedOut = false;
    RCMImageSourceBuilder risb = new RCMImageSourceBuilder(out);
    if (!timedOut) {
      risb.addPartition(partitionName);
      risb.build();
    } else {
      handleTimeout();
    }
  }
}
