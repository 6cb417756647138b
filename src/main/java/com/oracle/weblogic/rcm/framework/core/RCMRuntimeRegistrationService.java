/*
 * Builds and tears down the runtime MBean tree for resource management of each partition on the
 * running server: a resource manager runtime under the partition runtime, resource runtimes under
 * it, and trigger and fair share constraint runtimes under each resource. Full builds start at
 * processPartitionRuntime or registerResourceManagerRuntime(PartitionMBean), which read the
 * partition's configured resource manager and walk its file open, CPU utilization and retained
 * heap resources. The finer protected methods add or remove a single resource, trigger or
 * constraint, and each one first unregisters the same item, so repeating a call replaces rather
 * than adds. A static map keyed by partition name plus resource type is shared by all of them, so
 * triggers and constraints can find their resource runtime without walking the tree.
 */
package com.oracle.weblogic.rcm.framework.core;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.internal.FairShareConstraintRuntimeMBeanImpl;
import com.oracle.weblogic.rcm.framework.internal.ResourceManagerRuntimeMBeanImpl;
import com.oracle.weblogic.rcm.framework.internal.ResourceRuntimeMBeanImpl;
import com.oracle.weblogic.rcm.framework.internal.TriggerRuntimeMBeanImpl;

import java.security.AccessController;
import java.util.HashMap;
import java.util.Map;

import weblogic.management.ManagementException;
import weblogic.management.configuration.FairShareConstraintMBean;
import weblogic.management.configuration.PartitionMBean;
import weblogic.management.configuration.RCMResourceFairShareMBean;
import weblogic.management.configuration.RCMResourceMBean;
import weblogic.management.configuration.ResourceManagerMBean;
import weblogic.management.configuration.TriggerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.management.runtime.FairShareConstraintRuntimeMBean;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.management.runtime.ResourceManagerRuntimeMBean;
import weblogic.management.runtime.ResourceRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.management.runtime.TriggerRuntimeMBean;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

public class RCMRuntimeRegistrationService {

    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static RCMRuntimeRegistrationService INSTANCE = null;
    /**
     * Maps partition name concatenated with resource type to the resource runtime registered for
     * it; for example partition "P1" and type "T" give key "P1T". Entries are put when a resource
     * runtime is built and removed in unregisterResourceRuntime, and the trigger and fair share
     * methods depend on the entry being present.
     */
    private static Map<String, ResourceRuntimeMBean> resourceToResourceRuntimeMap = new HashMap<String, ResourceRuntimeMBean>();
    /**
     * Kernel identity fetched once at class load under a privileged action; it is the subject
     * passed to ManagementService.getRuntimeAccess in every lookup below.
     */
    private static AuthenticatedSubject kernelId = (AuthenticatedSubject) AccessController
            .doPrivileged(PrivilegedActions.getKernelIdentityAction());

    /**
     * Private, so instances come only from getInstance.
     */
    private RCMRuntimeRegistrationService() {

    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static final RCMRuntimeRegistrationService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RCMRuntimeRegistrationService();
        }
        return INSTANCE;
    }

    /**
     * Matches the given partition runtime against the domain configuration by name and builds the
     * runtime tree for the resource managers that partition configures. Unlike
     * registerResourceManagerRuntime(PartitionMBean), it does not unregister first. A
     * RuntimeException anywhere is caught, logged when debug is on and printed, so registrations
     * made before the failure stay in place.
     */
    private void registerPartitionRuntimeMBeans(PartitionRuntimeMBean partitionRuntimeMBean) {
        try {
            // Configuration is read from the domain, while the runtime MBean to attach to comes
            // from the caller.
            PartitionMBean[] partitionMBeans = ManagementService.getRuntimeAccess(kernelId).getDomain()
                    .getPartitions();
            for (PartitionMBean partitionMBean : partitionMBeans) {
                if (partitionMBean.getName().equals(partitionRuntimeMBean.getName())) {
                    ResourceManagerMBean resourceManagerMBean = partitionMBean.getResourceManager();
                    if (resourceManagerMBean != null) {
                        ResourceManagerRuntimeMBean resourceManagerRuntimeMBean = registerResourceManagerRuntime(
                                partitionRuntimeMBean, resourceManagerMBean.getName());
                        registerResourceRuntime(resourceManagerRuntimeMBean, resourceManagerMBean, partitionMBean.getName());
                    }
                    // The inline resource manager and the referenced one are handled the same way,
                    // and both may be present. Each registerResourceManagerRuntime call sets the
                    // partition's manager runtime, so when both exist the referenced one is set
                    // second.
                    ResourceManagerMBean resourceManagerMBeanRef = partitionMBean.getResourceManagerRef();
                    if (resourceManagerMBeanRef != null) {
                        ResourceManagerRuntimeMBean resourceManagerRuntimeMBean = registerResourceManagerRuntime(
                                partitionRuntimeMBean, resourceManagerMBeanRef.getName());
                        registerResourceRuntime(resourceManagerRuntimeMBean, resourceManagerMBeanRef, partitionMBean.getName());
                    }
                }
            }
        } catch (RuntimeException e) {
            if (RCMHelper.isDebugEnabled()) {
                RCMHelper.debug("Registering Partition RuntimeMBean for " + partitionRuntimeMBean.getName() + " fails.");
            }
            e.printStackTrace();
        }
    }

    /**
     * Registers the three resource kinds in a fixed order: file open with no fair share part, then
     * CPU utilization and retained heap, each passed both as a plain resource and as a fair share
     * resource. A null resource is skipped inside registerRCMResource.
     */
    private void registerResourceRuntime(ResourceManagerRuntimeMBean resourceManagerRuntimeMBean, ResourceManagerMBean resourceManagerMBean, String partitionName) {
        RCMResourceMBean rcmResource = resourceManagerMBean.getFileOpen();
        registerRCMResource(rcmResource, null, resourceManagerRuntimeMBean, partitionName);
        // The same getter result is passed in both roles. For a present CPU resource, the first
        // branch of registerRCMResource builds the runtime and the second only attaches its fair
        // share constraint to that same runtime.
        rcmResource = resourceManagerMBean.getCpuUtilization();
        RCMResourceFairShareMBean rcmResourceFairShareMBean = resourceManagerMBean.getCpuUtilization();
        registerRCMResource(rcmResource, rcmResourceFairShareMBean, resourceManagerRuntimeMBean, partitionName);
        rcmResource = resourceManagerMBean.getHeapRetained();
        rcmResourceFairShareMBean = resourceManagerMBean.getHeapRetained();
        registerRCMResource(rcmResource, rcmResourceFairShareMBean, resourceManagerRuntimeMBean, partitionName);
    }

    /**
     * Creates one resource runtime under the manager runtime and records it in the shared map. It
     * then adds the resource's triggers and, when a fair share view is given, its fair share
     * constraint. A RuntimeException is logged and printed, leaving earlier steps done.
     */
    private void registerRCMResource(RCMResourceMBean rcmResource, RCMResourceFairShareMBean rcmResourceFairShareMBean, ResourceManagerRuntimeMBean resourceManagerRuntimeMBean, String partitionName) {
        try {
            ResourceRuntimeMBean resourceRuntimeMBean = null;
            if(rcmResource != null) {
                resourceRuntimeMBean = registerResourceRuntime(resourceManagerRuntimeMBean, rcmResource.getName(), rcmResource.getType());
                // Recorded before triggers are added. Registering another resource of the same
                // type in the same partition overwrites this entry.
                resourceToResourceRuntimeMap.put(partitionName+rcmResource.getType(), resourceRuntimeMBean);
                registerTriggerRuntime(resourceRuntimeMBean, rcmResource);
            }
            if(rcmResourceFairShareMBean != null) {
                // Reuses the runtime built above when the plain resource was present, so the
                // resource is not registered twice.
                if(resourceRuntimeMBean == null) {
                    resourceRuntimeMBean = registerResourceRuntime(resourceManagerRuntimeMBean, rcmResourceFairShareMBean.getName(), rcmResource.getType());
                    resourceToResourceRuntimeMap.put(partitionName+rcmResourceFairShareMBean.getType(), resourceRuntimeMBean);
                }
                registerFairShareConstraintRuntime(resourceRuntimeMBean, rcmResourceFairShareMBean);
            }
        } catch (RuntimeException e) {
            if (RCMHelper.isDebugEnabled()) {
                RCMHelper.debug("Registering Resource RuntimeMBean for " + partitionName + " fails.");
            }
            e.printStackTrace();
        }
    }

    /**
     * Adds one trigger runtime per configured trigger; a null trigger array adds nothing. Each
     * trigger has its own try block, so a ManagementException on one is logged and the loop
     * continues with the rest.
     */
    private void registerTriggerRuntime(ResourceRuntimeMBean resourceRuntimeMBean, RCMResourceMBean rcmResourceMBean) {
        TriggerMBean[] triggerMBeans = rcmResourceMBean.getTriggers();
        if(triggerMBeans != null) {
            for(TriggerMBean triggerMBean : triggerMBeans) {
                try {
                    TriggerRuntimeMBean triggerRuntimeMBean = new TriggerRuntimeMBeanImpl(triggerMBean.getName(), resourceRuntimeMBean);
                    resourceRuntimeMBean.addTriggerRuntime(triggerRuntimeMBean);
                } catch (ManagementException e) {
                    if (RCMHelper.isDebugEnabled()) {
                        RCMHelper.debug("Registering Trigger Runtime MBean Fails");
                    }
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Attaches at most one fair share constraint runtime. Nothing happens when the resource has no
     * constraint configured, and a ManagementException is logged and printed rather than thrown.
     */
    private void registerFairShareConstraintRuntime(ResourceRuntimeMBean resourceRuntimeMBean, RCMResourceFairShareMBean rcmResourceFairShareMBean) {
        FairShareConstraintMBean fairShareConstraintMBean = rcmResourceFairShareMBean.getFairShareConstraint();
        if(fairShareConstraintMBean != null) {
            try {
                FairShareConstraintRuntimeMBean fairShareConstraintRuntimeMBean = new FairShareConstraintRuntimeMBeanImpl(fairShareConstraintMBean.getName(), resourceRuntimeMBean);
                resourceRuntimeMBean.setFairShareConstraintRuntime(fairShareConstraintRuntimeMBean);
            } catch (ManagementException e) {
                if (RCMHelper.isDebugEnabled()) {
                    RCMHelper.debug("Registering FairShare Runtime MBean Fails");
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the manager runtime as a child of the partition runtime and sets it there. On a
     * ManagementException it logs and returns whatever was assigned, which is null if the
     * constructor threw.
     */
    private ResourceManagerRuntimeMBean registerResourceManagerRuntime(PartitionRuntimeMBean partitionRuntimeMBean, String resourceManagerName) {
        ResourceManagerRuntimeMBean resourceManagerRuntimeMBean = null;
        try {
            resourceManagerRuntimeMBean = new ResourceManagerRuntimeMBeanImpl(resourceManagerName, partitionRuntimeMBean);
            partitionRuntimeMBean.setResourceManagerRuntime(resourceManagerRuntimeMBean);
            if(resourceManagerRuntimeMBean == null) {
                throw new RuntimeException("Registering Resource Manager Runtime MBean Fails");
            }
        } catch (ManagementException e) {
            if (RCMHelper.isDebugEnabled()) {
                RCMHelper.debug("Registering Resource Manager Runtime MBean Fails");
            }
            e.printStackTrace();
        }
        return resourceManagerRuntimeMBean;
    }

    /**
     * Builds a resource runtime of the given type under the manager runtime and adds it to the
     * manager's list. On a ManagementException it logs and returns the value assigned so far,
     * which callers pass on to the map and trigger steps.
     */
    private ResourceRuntimeMBean registerResourceRuntime(ResourceManagerRuntimeMBean resourceManagerRuntimeMBean, String resource, String resourceType) {
        ResourceRuntimeMBean resourceRuntimeMBean =  null;
        try {
            resourceRuntimeMBean = new ResourceRuntimeMBeanImpl(resource, resourceManagerRuntimeMBean, resourceType);
            resourceManagerRuntimeMBean.addResourceRuntime(resourceRuntimeMBean);
            if(resourceManagerRuntimeMBean == null) {
                throw new RuntimeException("Registering Resource Runtime MBean Fails");
            }
        } catch (ManagementException e) {
            if (RCMHelper.isDebugEnabled()) {
                RCMHelper.debug("Registering Resource Runtime MBean Fails");
            }
            e.printStackTrace();
        }
        return resourceRuntimeMBean;
    }

    /**
     * Rebuilds the resource manager runtime tree for a partition from its configuration.
     * Everything registered for the partition is unregistered first, then the matching partition
     * runtime on this server is filled as in registerPartitionRuntimeMBeans. If the partition has
     * no runtime on this server, the old tree is removed and nothing new is built.
     */
    protected void registerResourceManagerRuntime(PartitionMBean partitionMBean) {
        try {
            // Clearing first is what makes a repeated call replace the tree; without it, resource
            // runtimes and map entries from the previous configuration would remain next to the
            // new ones.
            unregisterResourceManagerRuntime(partitionMBean.getName());
            RuntimeAccess runtimeAccess = ManagementService.getRuntimeAccess(kernelId);
            ServerRuntimeMBean server = runtimeAccess.getServerRuntime();
            for(PartitionRuntimeMBean partitionRuntimeMBean : server.getPartitionRuntimes()) {
                if (partitionRuntimeMBean.getName().equals(partitionMBean.getName())) {
                    ResourceManagerMBean resourceManagerMBean = partitionMBean.getResourceManager();
                    if (resourceManagerMBean != null) {
                        ResourceManagerRuntimeMBean resourceManagerRuntimeMBean = registerResourceManagerRuntime(partitionRuntimeMBean, resourceManagerMBean.getName());
                        registerResourceRuntime(resourceManagerRuntimeMBean, resourceManagerMBean, partitionMBean.getName());
                    }
                    ResourceManagerMBean resourceManagerMBeanRef = partitionMBean.getResourceManagerRef();
                    if (resourceManagerMBeanRef != null) {
                        ResourceManagerRuntimeMBean resourceManagerRuntimeMBean = registerResourceManagerRuntime(partitionRuntimeMBean, resourceManagerMBeanRef.getName());
                        registerResourceRuntime(resourceManagerRuntimeMBean, resourceManagerMBeanRef, partitionMBean.getName());
                    }
                }
            }
        } catch (RuntimeException e) {
            if (RCMHelper.isDebugEnabled()) {
                RCMHelper.debug("Registering Partition RuntimeMBean for " + partitionMBean.getName() + " fails.");
            }
            e.printStackTrace();
        }
    }

    /**
     * Replaces one resource of a partition. The resource runtime with the same name is removed,
     * then a new one is added under the partition's existing manager runtime, together with its
     * map entry, triggers and optional fair share constraint. When the partition runtime has no
     * manager runtime, the old resource is still removed but nothing is added. Only
     * ManagementException is caught here; a RuntimeException reaches the caller.
     */
    protected void registerResourceRuntime(String partitionName, RCMResourceMBean rcmResource, RCMResourceFairShareMBean rcmResourceFairShareMBean) {
        unregisterResourceRuntime(partitionName, rcmResource.getName());
        RuntimeAccess runtimeAccess = ManagementService.getRuntimeAccess(kernelId);
        ServerRuntimeMBean server = runtimeAccess.getServerRuntime();
        for(PartitionRuntimeMBean partitionRuntimeMBean : server.getPartitionRuntimes()) {
            if (partitionRuntimeMBean.getName().equals(partitionName)) {
                try {
                    ResourceManagerRuntimeMBean resourceManagerRuntime = partitionRuntimeMBean.getResourceManagerRuntime();
                    if(resourceManagerRuntime != null) {
                        ResourceRuntimeMBean resourceRuntimeMBean = new ResourceRuntimeMBeanImpl(rcmResource.getName(), resourceManagerRuntime, rcmResource.getType());
                        resourceManagerRuntime.addResourceRuntime(resourceRuntimeMBean);
                        resourceToResourceRuntimeMap.put(partitionName+rcmResource.getType(), resourceRuntimeMBean);
                        registerTriggerRuntime(resourceRuntimeMBean, rcmResource);
                        if(rcmResourceFairShareMBean != null) {
                            registerFairShareConstraintRuntime(resourceRuntimeMBean, rcmResourceFairShareMBean);
                        }
                    }
                } catch (ManagementException e) {
                    if (RCMHelper.isDebugEnabled()) {
                        RCMHelper.debug("Registering Resource Manager Runtime MBean Fails");
                    }
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes every resource runtime of the partition through unregisterResourceRuntime, then
     * clears the partition's manager runtime. A partition without a manager runtime is left as it
     * is.
     */
    protected void unregisterResourceManagerRuntime(String partitionName) {
        RuntimeAccess runtimeAccess = ManagementService.getRuntimeAccess(kernelId);
        ServerRuntimeMBean server = runtimeAccess.getServerRuntime();
        for(PartitionRuntimeMBean partitionRuntimeMBean : server.getPartitionRuntimes()) {
            if (partitionRuntimeMBean.getName().equals(partitionName)) {
                ResourceManagerRuntimeMBean resourceManagerRuntimeMBean = partitionRuntimeMBean.getResourceManagerRuntime();
                if (resourceManagerRuntimeMBean != null) {
                    ResourceRuntimeMBean[] resourceRuntimeMBeans = resourceManagerRuntimeMBean.getResourceRuntimes();
                    // Resources are removed by name through the normal path rather than dropped
                    // with the manager, so their triggers, constraints and map entries are cleared
                    // too.
                    for (ResourceRuntimeMBean resourceRuntimeMBean : resourceRuntimeMBeans) {
                        unregisterResourceRuntime(partitionName, resourceRuntimeMBean.getName());
                    }
                    partitionRuntimeMBean.setResourceManagerRuntime(null);
                }
            }
        }
    }

    /**
     * Finds the named resource under the partition's manager runtime and takes it apart: first its
     * triggers, then its fair share constraint, then the resource itself and its map entry.
     * Nothing happens when the partition, manager runtime or resource is not found.
     */
    protected void unregisterResourceRuntime(String partitionName, String resourceName) {
        RuntimeAccess runtimeAccess = ManagementService.getRuntimeAccess(kernelId);
        ServerRuntimeMBean server = runtimeAccess.getServerRuntime();
        for(PartitionRuntimeMBean partitionRuntimeMBean : server.getPartitionRuntimes()) {
            if (partitionRuntimeMBean.getName().equals(partitionName)) {
                ResourceManagerRuntimeMBean resourceManagerRuntime = partitionRuntimeMBean.getResourceManagerRuntime();
                if (resourceManagerRuntime != null) {
                    ResourceRuntimeMBean resourceRuntimeMBean = resourceManagerRuntime.lookupResourceRuntime(resourceName);
                    if(resourceRuntimeMBean != null) {
                        TriggerRuntimeMBean[] triggerRuntimeMBeans = resourceRuntimeMBean.getTriggerRuntimes();
                        // The trigger and constraint helpers locate the resource through the map,
                        // so they must run before the map entry is removed below. In the other
                        // order they would find nothing and leave the children attached.
                        for(TriggerRuntimeMBean triggerRuntimeMBean : triggerRuntimeMBeans) {
                            unregisterTriggerRuntime(partitionName, resourceRuntimeMBean.getResourceType(), triggerRuntimeMBean.getName());
                        }
                        unregisterFairShareConstraintRuntime(partitionName, resourceRuntimeMBean.getResourceType());
                        resourceManagerRuntime.removeResourceRuntime(resourceRuntimeMBean);
                        resourceToResourceRuntimeMap.remove(partitionName+resourceRuntimeMBean.getResourceType());
                    }
                }
            }
        }
    }

    /**
     * Adds or replaces a single trigger on the resource found in the map for this partition and
     * type. If no resource runtime of that type was registered for the partition, the call does
     * nothing.
     */
    protected void registerTriggerRuntime(String partitionName, String resourceType, String triggerName) {
        unregisterTriggerRuntime(partitionName, resourceType, triggerName);
        ResourceRuntimeMBean resourceRuntimeMBean = resourceToResourceRuntimeMap.get(partitionName + resourceType);
        if(resourceRuntimeMBean != null) {
            try {
                TriggerRuntimeMBean triggerRuntimeMBean = new TriggerRuntimeMBeanImpl(triggerName, resourceRuntimeMBean);
                resourceRuntimeMBean.addTriggerRuntime(triggerRuntimeMBean);
            } catch (ManagementException e) {
                if (RCMHelper.isDebugEnabled()) {
                    RCMHelper.debug("Registering Trigger Runtime MBean Fails");
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the named trigger from the mapped resource; an unknown partition, type or trigger
     * name is ignored.
     */
    protected void unregisterTriggerRuntime(String partitionName, String resourceType, String triggerName) {
        ResourceRuntimeMBean resourceRuntimeMBean = resourceToResourceRuntimeMap.get(partitionName + resourceType);
        if(resourceRuntimeMBean != null) {
            TriggerRuntimeMBean triggerRuntimeMBean = resourceRuntimeMBean.lookupTriggerRuntime(triggerName);
            if (triggerRuntimeMBean != null) {
                resourceRuntimeMBean.removeTriggerRuntime(triggerRuntimeMBean);
            }
        }
    }

    /**
     * Sets a new fair share constraint runtime on the mapped resource after clearing the old one.
     * A missing map entry makes this a no-op, and a ManagementException is logged and printed.
     */
    protected void registerFairShareConstraintRuntime(String partitionName, String resourceType, String fairShareConstraintName) {
        unregisterFairShareConstraintRuntime(partitionName, resourceType);
        ResourceRuntimeMBean resourceRuntimeMBean = resourceToResourceRuntimeMap.get(partitionName + resourceType);
        if (resourceRuntimeMBean != null) {
            try {
                FairShareConstraintRuntimeMBean fairShareConstraintRuntimeMBean = new FairShareConstraintRuntimeMBeanImpl(fairShareConstraintName, resourceRuntimeMBean);
                resourceRuntimeMBean.setFairShareConstraintRuntime(fairShareConstraintRuntimeMBean);
            } catch (ManagementException e) {
                if (RCMHelper.isDebugEnabled()) {
                    RCMHelper.debug("Registering FairShare Runtime MBean Fails");
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the constraint only when one is set; a missing map entry or absent constraint leaves
     * everything unchanged.
     */
    protected void unregisterFairShareConstraintRuntime(String partitionName, String resourceType) {
        ResourceRuntimeMBean resourceRuntimeMBean = resourceToResourceRuntimeMap.get(partitionName + resourceType);
        if (resourceRuntimeMBean != null) {
            FairShareConstraintRuntimeMBean fairShareConstraintRuntimeMBean = resourceRuntimeMBean.getFairShareConstraintRuntime();
            if(fairShareConstraintRuntimeMBean != null) {
                resourceRuntimeMBean.setFairShareConstraintRuntime(null);
            }
        }
    }

    /**
     * Entry point that holds the instance lock while it finds each server partition runtime whose
     * name equals the configured partition's, then builds that runtime's tree. A partition with no
     * runtime on this server matches nothing and is skipped.
     */
    protected synchronized void processPartitionRuntime(PartitionMBean partitionMBean) {
        RuntimeAccess runtimeAccess = ManagementService.getRuntimeAccess(kernelId);
        ServerRuntimeMBean server = runtimeAccess.getServerRuntime();
        for (PartitionRuntimeMBean partitionRuntimeMBean : server.getPartitionRuntimes()) {
            if(partitionMBean.getName().equals(partitionRuntimeMBean.getName())) {
                if (RCMHelper.isDebugEnabled()) {
                    RCMHelper.debug("Registering ResourceManager RuntimeMBean for " + partitionRuntimeMBean.getName());
                }
                registerPartitionRuntimeMBeans(partitionRuntimeMBean);
            }
        }
    }
}
