/*
 * Reports whether a named partition's configuration has a resource manager, checking the one
 * defined directly first and then the one it refers to.
 */
package com.oracle.weblogic.rcm.framework.core;

import java.security.AccessController;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.PartitionMBean;
import weblogic.management.configuration.ResourceManagerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

public class RCMPolicyHelper {
    private static AuthenticatedSubject kernelId = (AuthenticatedSubject) AccessController.doPrivileged(
            PrivilegedActions.getKernelIdentityAction());


    /**
     * Checks the partition configuration to see if a ResourceManager has been defined,
     * either directly or by reference.
     */
    public static boolean isRCMPolicyDefined(String partitionName) {
        DomainMBean domainMBean = ManagementService.getRuntimeAccess(kernelId).getDomain();

        // The partition is looked up by name in the runtime domain configuration, using the kernel
        // identity.
        PartitionMBean partitionMBean = domainMBean.lookupPartition(partitionName);
        ResourceManagerMBean resourceManagerMBean = partitionMBean.getResourceManager();
        if(hasRCMPolicy(resourceManagerMBean)) {
            return true;
        }

        // Consulted only when no resource manager is defined directly on the partition.
        resourceManagerMBean = partitionMBean.getResourceManagerRef();
        if(hasRCMPolicy(resourceManagerMBean)) {
            return true;
        }
        return false;
    }

    /**
     * Check resource manager mbean is non null.
     */
    private static boolean hasRCMPolicy(ResourceManagerMBean resourceManagerMBean) {
        // Any non-null resource manager counts as a policy; its contents are not examined.
        if(resourceManagerMBean !=null) {
            return true;
        }
        return false;
    }

}
