/*
 * Applies configuration edits that involve resource consumption management (triggers, fair-share
 * constraints, resources inside a resource manager, restart loop protection, and the resource
 * manager a partition uses) to the running partitions. The descriptor framework calls
 * prepareUpdate first, where verifyPrepareUpdate can veto the edit by throwing
 * DescriptorUpdateRejectedException. It then calls either activateUpdate or rollbackUpdate.
 * activateUpdate walks every changed property and sends it to one handler. Each handler finds the
 * affected partitions through the RCMStartupService singleton, applies the change for each
 * partition through the shared RCMRegistrationService and the RCMRuntimeRegistrationService
 * singleton, and finally emits one log record whose supplemental attributes describe the change.
 */
package com.oracle.weblogic.rcm.framework.core;

import com.oracle.weblogic.rcm.framework.RCMLogger;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.base.ResourceTypeMapper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.glassfish.hk2.api.ServiceLocator;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.Descriptor;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.DescriptorDiff;
import weblogic.descriptor.DescriptorUpdateEvent;
import weblogic.descriptor.DescriptorUpdateListener;
import weblogic.descriptor.DescriptorUpdateRejectedException;
import weblogic.logging.Loggable;
import weblogic.management.configuration.ConfigurationMBean;
import weblogic.management.configuration.FairShareConstraintMBean;
import weblogic.management.configuration.HeapRetainedMBean;
import weblogic.management.configuration.PartitionMBean;
import weblogic.management.configuration.RCMResourceFairShareMBean;
import weblogic.management.configuration.RCMResourceMBean;
import weblogic.management.configuration.ResourceManagerMBean;
import weblogic.management.configuration.RestartLoopProtectionMBean;
import weblogic.management.configuration.TriggerMBean;
import weblogic.server.GlobalServiceLocator;

/**
 * Holds no per-update state in its fields, so each callback works only from the event it receives.
 * Anything shared with other code lives in the services it looks up.
 */
public class RCMUpdateListener implements DescriptorUpdateListener {
    /**
     * These strings are compared with equals against PropertyUpdate.getPropertyName(), so they
     * must match the bean property names exactly, including case.
     */
    private static final String TRIGGER = "Triggers";
    private static final String RESOURCE_MANAGER = "ResourceManager";
    private static final String RESOURCE_MANAGER_REF = "ResourceManagerRef";
    private static final String FAIR_SHARE_CONSTRAINT = "FairShareConstraint";
    /**
     * VALUE and ACTION are always tested together with the type of the proposed bean, because a
     * trigger and a fair-share constraint both have a Value property.
     */
    private static final String VALUE = "Value";
    private static final String ACTION = "Action";
    /**
     * These four names are acted on only when the changed bean is a RestartLoopProtectionMBean.
     * Any one of them causes the whole protection setting to be re-applied.
     */
    private static final String MAX_RESTART_ALLOWED = "MaxRestartAllowed";
    private static final String MAX_RESTART_ALLOWED_INTERVAL = "MaxRestartAllowedInterval";
    private static final String RESTART_DELAY = "RestartDelay";
    private static final String RESTART_LOOP_PROTECTION_ENABLED = "RestartLoopProtectionEnabled";

    /**
     * Resolved once when the listener is constructed. RCMRegistrationService must therefore
     * already be available from the global HK2 locator at that time, and every handler reuses this
     * same instance.
     */
    private ServiceLocator serviceLocator = GlobalServiceLocator.getServiceLocator();
    private RCMRegistrationService rcmRegistrationService = this.serviceLocator.getService(RCMRegistrationService.class);

    /**
     * Property names of a ResourceManagerMBean that hold a resource child. An ADD or REMOVE on one
     * of these names goes to handleResourceAdd or handleResourceRemove. A resource type missing
     * from this static set is silently ignored by activateUpdate.
     */
    private static Set<String> allSupportedResourceTypes = new HashSet<>(Arrays.asList(
            new String[] { "FileOpen", "CpuUtilization",
                    "HeapRetained", "ActiveThreads" }));

    @Override
    public void prepareUpdate(DescriptorUpdateEvent descriptorUpdateEvent) throws DescriptorUpdateRejectedException {

        DescriptorDiff diff = (DescriptorDiff)descriptorUpdateEvent.getDiff();

        // An empty diff has nothing to validate, so no checks run and the edit is accepted.
        if(diff.size()==0
        ){
            return;
        }
        // A DescriptorUpdateRejectedException thrown inside propagates unchanged to the framework,
        // which then refuses the whole edit, not just the one property.
        verifyPrepareUpdate(descriptorUpdateEvent);
    }

    @Override
    public void activateUpdate(DescriptorUpdateEvent descriptorUpdateEvent) {
        DescriptorDiff diff = (DescriptorDiff)descriptorUpdateEvent.getDiff();

        if(diff.size()==0
        ){
            return;
        }

        // Each BeanUpdateEvent describes one changed bean. Its property updates are handled one by
        // one in list order, so a single event can run several handlers in sequence.
        Iterator<BeanUpdateEvent> iter = diff.iterator();
        while (iter.hasNext()) {
            BeanUpdateEvent event = iter.next();
            BeanUpdateEvent.PropertyUpdate[] updated = event.getUpdateList();
            for (int i = 0; i < updated.length; i++) {
                BeanUpdateEvent.PropertyUpdate propertyUpdate = updated[i];
                String name = propertyUpdate.getPropertyName();

                // The branches are tested in order and the first match wins. For example, a Value
                // change on a FairShareConstraintMBean fails the trigger branch because the
                // proposed bean is not a TriggerMBean, and is then caught by the fair-share Value
                // branch.
                if(TRIGGER.equals(name)) {
                    // Adding or removing a trigger shows up on the parent resource bean. CHANGE
                    // updates of the list itself fall to default and do nothing; edits to a
                    // trigger's own attributes are handled by the next branch.
                    switch (propertyUpdate.getUpdateType()) {
                        case BeanUpdateEvent.PropertyUpdate.ADD:
                            handleTriggerAdd(propertyUpdate, event);
                            break;
                        case BeanUpdateEvent.PropertyUpdate.REMOVE:
                            handleTriggerRemove(propertyUpdate, event);
                            break;
                        default:
                            break;
                    }
                }else if(event.getProposedBean() instanceof TriggerMBean && (ACTION.equals(name) || VALUE.equals(name))) {
                    // Edits to a trigger's Value or Action arrive with the trigger itself as the
                    // proposed bean.
                    handleTriggerChange(propertyUpdate, event);
                }else if(FAIR_SHARE_CONSTRAINT.equals(name)){
                    switch (propertyUpdate.getUpdateType()) {
                        case BeanUpdateEvent.PropertyUpdate.ADD:
                            handleFairShareConstraintAdd(propertyUpdate, event);
                            break;
                        case BeanUpdateEvent.PropertyUpdate.REMOVE:
                            handleFairShareConstraintRemove(propertyUpdate, event);
                            break;
                        default:
                            break;
                    }

                }else if(event.getProposedBean() instanceof FairShareConstraintMBean && VALUE.equals(name)) {
                    // Edits to the constraint's own Value arrive with the constraint as the
                    // proposed bean.
                    handleFairShareConstraintChange(propertyUpdate, event);
                }else if(event.getProposedBean() instanceof RestartLoopProtectionMBean
                    && (
                        MAX_RESTART_ALLOWED.equals(name) ||
                        MAX_RESTART_ALLOWED_INTERVAL.equals(name) ||
                        RESTART_DELAY.equals(name) ||
                        RESTART_LOOP_PROTECTION_ENABLED.equals(name))
                    ) {
                    handleRestartLoopProtectionChange(propertyUpdate, event);
                }else if(name!=null && allSupportedResourceTypes.contains(name)){
                    switch (propertyUpdate.getUpdateType()) {
                        case BeanUpdateEvent.PropertyUpdate.ADD:
                            handleResourceAdd(propertyUpdate, event);
                            break;
                        case BeanUpdateEvent.PropertyUpdate.REMOVE:
                            handleResourceRemove(propertyUpdate, event);
                            break;
                        default:
                            break;
                    }

                }else if(RESOURCE_MANAGER_REF.equals(name)){
                    // Only CHANGE matters here. It covers both pointing the partition at a manager
                    // and clearing the reference to null, and the handler tells these two cases
                    // apart.
                    switch (propertyUpdate.getUpdateType()) {
                        case BeanUpdateEvent.PropertyUpdate.CHANGE:
                            handleResourceManagerRefChange(propertyUpdate, event);
                            break;
                        default:
                            break;
                    }
                }
                else if(RESOURCE_MANAGER.equals(name)){
                    // An embedded resource manager being added to or removed from a partition.
                    switch (propertyUpdate.getUpdateType()) {
                        case BeanUpdateEvent.PropertyUpdate.ADD:
                            handleResourceManagerAdd(propertyUpdate, event);
                            break;
                        case BeanUpdateEvent.PropertyUpdate.REMOVE:
                            handleResourceManagerRemove(propertyUpdate, event);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void rollbackUpdate(DescriptorUpdateEvent descriptorUpdateEvent) {
        // Only the descriptor is asked to roll back. The registrations and runtime beans changed
        // by the activate handlers are not touched in this method.
        DescriptorDiff diff = (DescriptorDiff)descriptorUpdateEvent.getDiff();

        Iterator<BeanUpdateEvent> iter = diff.iterator();
        while (iter.hasNext()) {
            BeanUpdateEvent event = iter.next();

            // The descriptor is reached through each event's proposed bean, so the descriptor is
            // rolled back once per changed bean.
            DescriptorBean descriptorBean = event.getProposedBean();
            Descriptor descriptor = descriptorBean.getDescriptor();
            descriptor.rollbackUpdate();
        }
    }

    /**
     * The proposed bean is the resource that gained the trigger, and its parent is the resource
     * manager used to find the partitions. For each partition, the trigger runtime is added and
     * its runtime bean registered, unless the resource is heap-retained and the metric is missing;
     * in that case only a message is logged for that partition.
     */
    private void handleTriggerAdd(BeanUpdateEvent.PropertyUpdate propertyUpdate, BeanUpdateEvent event){
        boolean isDebugEnabled = RCMHelper.isDebugEnabled();
        if(isDebugEnabled) {
            RCMHelper.debug("Handle Trigger add event");
        }
        Loggable rcmLoggable = RCMLogger.logAddingTriggerLoggable();
        Properties properties = rcmLoggable.getSupplementalAttributes();
        // The resource's parent is assumed to be a ResourceManagerMBean, so this cast fails for
        // any other parent.
        List<PartitionMBean> affectedPartitions=RCMStartupService.getInstance().getAffectedPartitions((ResourceManagerMBean)event.getProposedBean().getParentBean());
        //No need to perform any operations for a resource manager not associated with a partition
        if(affectedPartitions.size()==0){
            return;
        }
        TriggerMBean triggerMBean = (TriggerMBean)propertyUpdate.getAddedObject();
        RCMResourceMBean rcmResourceMBean = (RCMResourceMBean)event.getProposedBean();
        for(PartitionMBean partition:affectedPartitions){
            // The same key is overwritten on each pass. With partitions P1 and P2, the final
            // record names only P2.
            properties.put("Affected Partition",partition.getName());
            if(isDebugEnabled) {
                RCMHelper.debug("Adding Trigger to partition : " + partition.getName());
            }
            if(!isHRModificationAndHRMetricNotAvailable(rcmResourceMBean)) {
                // The trigger is added to the registration service first, and its runtime bean is
                // registered afterwards under partition name, resource type and trigger name.
                rcmRegistrationService.addTriggerRuntime(triggerMBean, rcmResourceMBean, partition.getName());
                RCMRuntimeRegistrationService.getInstance().registerTriggerRuntime(partition.getName(),rcmResourceMBean.getType(),triggerMBean.getName());
            } else {
                logHRModificationAndHRMetricNotAvailable(partition.getName(), "Add", "Trigger");
            }
        }
        // These attributes are set only after the loop. Because of the early return above, nothing
        // is logged when no partition uses the manager.
        properties.put("Trigger Added",triggerMBean.getName());
        properties.put("Resource",rcmResourceMBean.getName());
        properties.put("Value",triggerMBean.getValue());
        properties.put("Action",triggerMBean.getAction());
        rcmLoggable.log();
    }

    /**
     * Mirrors handleTriggerAdd. The trigger comes from getRemovedObject, while the resource is
     * still the proposed bean. Removal from the registration service happens before the runtime
     * bean is unregistered.
     */
    private void handleTriggerRemove(BeanUpdateEvent.PropertyUpdate propertyUpdate, BeanUpdateEvent event){
        boolean isDebugEnabled = RCMHelper.isDebugEnabled();
        if(isDebugEnabled) {
            RCMHelper.debug("Handle Trigger remove event");
        }
        Loggable rcmLoggable = RCMLogger.logRemovingTriggerLoggable();
        Properties properties = rcmLoggable.getSupplementalAttributes();
        List<PartitionMBean> affectedPartitions=RCMStartupService.getInstance().getAffectedPartitions((ResourceManagerMBean)event.getProposedBean().getParentBean());
        //No need to perform any operations for a resource manager not associated with a partition
        if(affectedPartitions.size()==0){
            return;
        }
        TriggerMBean triggerMBean = (TriggerMBean)propertyUpdate.getRemovedObject();
        RCMResourceMBean rcmResourceMBean = (RCMResourceMBean)event.getProposedBean();
        for(PartitionMBean partition:affectedPartitions) {
            properties.put("Affected Partition",partition.getName());
            if(isDebugEnabled) {
                RCMHelper.debug("Removing Trigger from partition : " + partition.getName());
            }
            if(!isHRModificationAndHRMetricNotAvailable(rcmResourceMBean)) {
                rcmRegistrationService.removeTriggerRuntime(triggerMBean, rcmResourceMBean, partition.getName());
                // The runtime bean is unregistered with the same partition, type and name key used
                // when it was registered in handleTriggerAdd.
                RCMRuntimeRegistrationService.getInstance().unregisterTriggerRuntime(partition.getName(),rcmResourceMBean.getType(),triggerMBean.getName());
            } else {
                logHRModificationAndHRMetricNotAvailable(partition.getName(), "Remove", "Trigger");
            }
        }
        properties.put("Trigger Removed",triggerMBean.getName());
        properties.put("Resource",rcmResourceMBean.getName());
        properties.put("Value",triggerMBean.getValue());
        properties.put("Action",triggerMBean.getAction());
        rcmLoggable.log();
    }

    /**
     * Here the proposed bean is the trigger itself. The resource is therefore one parent up and
     * the resource manager two parents up.
     */
    private void handleTriggerChange(BeanUpdateEvent.PropertyUpdate propertyUpdate, BeanUpdateEvent event){
        boolean isDebugEnabled = RCMHelper.isDebugEnabled();
        if(isDebugEnabled) {
            RCMHelper.debug("Handle Trigger change event");
        }
        Loggable rcmLoggable = RCMLogger.logUpdatingTriggerValueLoggable();
        Properties properties = rcmLoggable.getSupplementalAttributes();
        // Two parent hops lead from trigger to resource to resource manager.
        List<PartitionMBean> affectedPartitions=RCMStartupService.getInstance().getAffectedPartitions((ResourceManagerMBean)event.getProposedBean().getParentBean().getParentBean());
        //No need to perform any operations for a resource manager not associated with a partition
        if(affectedPartitions.size()==0){
            return;
        }
        // The trigger whose values are passed on and logged is read from the event source rather
        // than from the proposed bean.
        TriggerMBean triggerMBean = (TriggerMBean)event.getSource();
        RCMResourceMBean rcmResourceMBean = (RCMResourceMBean)event.getProposedBean().getParentBean();
        for(PartitionMBean partition:affectedPartitions){
            if(isDebugEnabled) {
                RCMHelper.debug("Updating Trigger for partition : " + partition.getName());
            }
            properties.put("Affected Partition",partition.getName());
            if(!isHRModificationAndHRMetricNotAvailable(rcmResourceMBean)) {
                // Only an update call is made. Unlike add and remove, no runtime bean is
                // registered or unregistered, because the trigger's name and existence do not
                // change.
                rcmRegistrationService.updateTriggerRuntime(triggerMBean, rcmResourceMBean, partition.getName());
            } else {
                logHRModificationAndHRMetricNotAvailable(partition.getName(), "Update", "Trigger");
            }
        }
        properties.put("Trigger Updated",triggerMBean.getName());
        properties.put("Value",triggerMBean.getValue());
        properties.put("Action",triggerMBean.getAction());
        rcmLoggable.log();
    }

    /**
     * The proposed bean is the fair-share resource that gained the constraint, and its parent is
     * the resource manager. The added constraint is used only for the runtime bean name and the
     * log.
     */
    private void handleFairShareConstraintAdd(BeanUpdateEvent.PropertyUpdate propertyUpdate, BeanUpdateEvent event){
        boolean isDebugEnabled = RCMHelper.isDebugEnabled();
        if(isDebugEnabled) {
            RCMHelper.debug("Handle FairShareConstraint add event");
        }
        Loggable rcmLoggable = RCMLogger.logAddingFSLoggable();
        Properties properties = rcmLoggable.getSupplementalAttributes();
        List<PartitionMBean> affectedPartitions=RCMStartupService.getInstance().getAffectedPartitions((ResourceManagerMBean)event.getProposedBean().getParentBean());
        //No need to perform any operations for a resource manager not associated with a partition
        if(affectedPartitions.size()==0){
            return;
        }
        FairShareConstraintMBean fairShareConstraintMBean = (FairShareConstraintMBean)propertyUpdate.getAddedObject();
        RCMResourceFairShareMBean rcmResourceFairShareMBean = (RCMResourceFairShareMBean)event.getProposedBean();
        for(PartitionMBean partition:affectedPartitions){
            if(isDebugEnabled) {
                RCMHelper.debug("Adding FairShareConstraint to partition : " + partition.getName());
            }
            properties.put("Affected Partition",partition.getName());
            if(!isHRModificationAndHRMetricNotAvailable(rcmResourceFairShareMBean)) {
                // addFSRuntime receives only the resource and the partition, not the constraint.
                // The constraint's name is used only for the runtime bean registration that
                // follows.
                rcmRegistrationService.addFSRuntime(rcmResourceFairShareMBean, partition.getName());
                RCMRuntimeRegistrationService.getInstance().registerFairShareConstraintRuntime(partition.getName(),rcmResourceFairShareMBean.getType(),fairShareConstraintMBean.getName());
            } else {
                logHRModificationAndHRMetricNotAvailable(partition.getName(), "Add", "FairShare");
            }
        }
        properties.put("FairShareConstraint Added",fairShareConstraintMBean.getName());
        properties.put("Resource",rcmResourceFairShareMBean.getName());
        properties.put("Value",fairShareConstraintMBean.getValue());
        rcmLoggable.log();
    }

    /**
     * Mirrors handleFairShareConstraintAdd, taking the constraint from getRemovedObject. The
     * heap-retained check and per-partition logging work the same way.
     */
    private void handleFairShareConstraintRemove(BeanUpdateEvent.PropertyUpdate propertyUpdate, BeanUpdateEvent event){
        boolean isDebugEnabled = RCMHelper.isDebugEnabled();
        if(isDebugEnabled) {
            RCMHelper.debug("Handle FairShareConstraint remove event");
        }
        Loggable rcmLoggable = RCMLogger.logRemovingFSLoggable();
        Properties properties = rcmLoggable.getSupplementalAttributes();
        List<PartitionMBean> affectedPartitions=RCMStartupService.getInstance().getAffectedPartitions((ResourceManagerMBean)event.getProposedBean().getParentBean());
        //No need to perform any operations for a resource manager not associated with a partition
        if(affectedPartitions.size()==0){
            return;
        }
        FairShareConstraintMBean fairShareConstraintMBeanToRemove = (FairShareConstraintMBean)propertyUpdate.getRemovedObject();
        RCMResourceFairShareMBean rcmResourceFairShareMBean = (RCMResourceFairShareMBean)event.getProposedBean();
        for(PartitionMBean partition:affectedPartitions){
            if(isDebugEnabled) {
                RCMHelper.debug("Removing FairShareConstraint from partition : " + partition.getName());
            }
            properties.put("Affected Partition",partition.getName());
            if(!isHRModificationAndHRMetricNotAvailable(rcmResourceFairShareMBean)) {
                rcmRegistrationService.removeFSRuntime(rcmResourceFairShareMBean, fairShareConstraintMBeanToRemove, partition.getName());
                // The runtime bean is unregistered by partition and resource type only, without
                // the constraint name that was used at registration.
                RCMRuntimeRegistrationService.getInstance().unregisterFairShareConstraintRuntime(partition.getName(),rcmResourceFairShareMBean.getType());
            } else {
                logHRModificationAndHRMetricNotAvailable(partition.getName(), "Remove", "FairShare");
            }
        }
        properties.put("FairShareConstraint Removed",fairShareConstraintMBeanToRemove.getName());
        properties.put("Resource",rcmResourceFairShareMBean.getName());
        properties.put("Value",fairShareConstraintMBeanToRemove.getValue());
        rcmLoggable.log();
    }

    /**
     * The proposed bean is the constraint itself, so the resource is one parent up and the manager
     * two parents up.
     */
    private void handleFairShareConstraintChange(BeanUpdateEvent.PropertyUpdate propertyUpdate, BeanUpdateEvent event){
        boolean isDebugEnabled = RCMHelper.isDebugEnabled();
        if(isDebugEnabled) {
            RCMHelper.debug("Handle FairShareConstraint change event");
        }
        Loggable rcmLoggable = RCMLogger.logUpdatingFSLoggable();
        Properties properties = rcmLoggable.getSupplementalAttributes();
        List<PartitionMBean> affectedPartitions=RCMStartupService.getInstance().getAffectedPartitions((ResourceManagerMBean)event.getProposedBean().getParentBean().getParentBean());
        //No need to perform any operations for a resource manager not associated with a partition
        if(affectedPartitions.size()==0){
            return;
        }
        // Only the resource is passed to updateFSRuntime. The new value is reached through it.
        RCMResourceFairShareMBean rcmResourceFairShareMBean = (RCMResourceFairShareMBean)event.getProposedBean().getParentBean();
        for(PartitionMBean partition:affectedPartitions){
            if(isDebugEnabled) {
                RCMHelper.debug("Updating FairShareConstraint for partition : " + partition.getName());
            }
            properties.put("Affected Partition",partition.getName());
            if(!isHRModificationAndHRMetricNotAvailable(rcmResourceFairShareMBean)) {
                rcmRegistrationService.updateFSRuntime(rcmResourceFairShareMBean, partition.getName());
            } else {
                logHRModificationAndHRMetricNotAvailable(partition.getName(), "Update", "FairShare");
            }
        }
        // The name and value come from the resource's current constraint, so they show the value
        // after the change.
        properties.put("FairShareConstraint Updated",rcmResourceFairShareMBean.getFairShareConstraint().getName());
        properties.put("Resource",rcmResourceFairShareMBean.getName());
        properties.put("Value",rcmResourceFairShareMBean.getFairShareConstraint().getValue());
        rcmLoggable.log();
    }

    /**
     * The proposed bean is the resource manager itself, and the added object is the new resource.
     * For each partition, the resource is mapped, registered as a consumer, given a runtime bean,
     * and then the partition's JDK resource context is rebuilt.
     */
    private void handleResourceAdd(BeanUpdateEvent.PropertyUpdate propertyUpdate, BeanUpdateEvent event){
        if(RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("Handle Resource(" + propertyUpdate.getPropertyName() + ") add event");
        }
        Loggable rcmLoggable = RCMLogger.logAddingRCMResourceLoggable();
        Properties properties = rcmLoggable.getSupplementalAttributes();
        ResourceManagerMBean resourceManagerMBean = (ResourceManagerMBean)event.getProposedBean();
        List<PartitionMBean> affectedPartitions=RCMStartupService.getInstance().getAffectedPartitions(resourceManagerMBean);
        //No need to perform any operations for a resource manager not associated with a partition
        if(affectedPartitions.size()==0){
            return;
        }
        RCMResourceMBean rcmResourceMBean = (RCMResourceMBean)propertyUpdate.getAddedObject();
        // Stays null for resources without fair-share support. In that case the mapping and
        // runtime registration calls below receive null for this argument.
        RCMResourceFairShareMBean rcmResourceFairShareMBean = null;
        if(rcmResourceMBean instanceof RCMResourceFairShareMBean){
            rcmResourceFairShareMBean = (RCMResourceFairShareMBean)propertyUpdate.getAddedObject();
        }
        for(PartitionMBean partition:affectedPartitions) {
            // Runs once per partition in this order: mapping in the startup service, consumer
            // registration, runtime bean registration, and finally the context rebuild. The
            // rebuild therefore sees the newly added resource.
            RCMStartupService.getInstance().registerRCMResourceMBeanToPartition(rcmResourceMBean, rcmResourceFairShareMBean,partition.getName());
            properties.put("Affected Partition",partition.getName());
            rcmRegistrationService.addResourceConsumerToPartitionForRcmResource(rcmResourceMBean, partition.getName());
            RCMRuntimeRegistrationService.getInstance().registerResourceRuntime(partition.getName(),rcmResourceMBean,rcmResourceFairShareMBean);

            //Reinitialize the JDKRM Resource Context for the updated resources
            RCMStartupService.getInstance().reInitializeJDKRMResourceContext(partition.getName());
        }
        properties.put("Resource Added",rcmResourceMBean.getName());
        properties.put("Resource Manager",resourceManagerMBean.getName());
        rcmLoggable.log();
    }

    /**
     * Mirrors handleResourceAdd, taking the resource from getRemovedObject. For each partition it
     * undoes the mapping, the consumer, the runtime bean, the metric meter and the resource
     * domain, in that order.
     */
    private void handleResourceRemove(BeanUpdateEvent.PropertyUpdate propertyUpdate, BeanUpdateEvent event){
        if(RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("Handle Resource("+propertyUpdate.getPropertyName()+") remove event");
        }
        Loggable rcmLoggable = RCMLogger.logRemovingRCMResourceLoggable();
        Properties properties = rcmLoggable.getSupplementalAttributes();
        ResourceManagerMBean resourceManagerMBean = (ResourceManagerMBean)event.getProposedBean();
        List<PartitionMBean> affectedPartitions=RCMStartupService.getInstance().getAffectedPartitions(resourceManagerMBean);
        //No need to perform any operations for a resource manager not associated with a partition
        if(affectedPartitions.size()==0){
            return;
        }
        RCMResourceMBean rcmResourceMBean = (RCMResourceMBean)propertyUpdate.getRemovedObject();
        RCMResourceFairShareMBean rcmResourceFairShareMBean = null;
        if(rcmResourceMBean instanceof RCMResourceFairShareMBean){
            rcmResourceFairShareMBean = (RCMResourceFairShareMBean)propertyUpdate.getRemovedObject();
        }
        for(PartitionMBean partition:affectedPartitions) {
            properties.put("Affected Partition",partition.getName());
            RCMStartupService.getInstance().removeRCMResourceMBeanFromPartition(rcmResourceMBean, rcmResourceFairShareMBean,partition.getName());
            rcmRegistrationService.removeResourceConsumerForPartitionForRcmResource(rcmResourceMBean, partition.getName());
            // The runtime bean is unregistered by resource name, while handleResourceAdd
            // registered it with the resource bean itself.
            RCMRuntimeRegistrationService.getInstance().unregisterResourceRuntime(partition.getName(),rcmResourceMBean.getName());

            //Remove the jdkrm metric meter
            RCMStartupService.getInstance().deleteJDKRMResourceMeter(ResourceTypeMapper.getJDKRMResourceType(RCMStartupService.getInstance().getResourceAttributeClass(rcmResourceMBean).getName()),partition.getName());
            // The resource domain for this resource type is dropped last, after the meter. The
            // meter's JDK resource type is derived from the resource's attribute class name
            // through ResourceTypeMapper.
            rcmRegistrationService.removeResourceDomain(rcmResourceMBean.getType(),partition.getName());
        }
        properties.put("Resource Removed",rcmResourceMBean.getName());
        properties.put("Resource Manager",resourceManagerMBean.getName());
        rcmLoggable.log();
    }

    /**
     * Acts only on an active partition. It first finds the manager the registration service
     * currently records for the partition and tears down that manager's constraints, notifications
     * and restart state. It then either installs the newly referenced manager or, if the reference
     * is now null, removes all of the partition's resource state.
     */
    private void handleResourceManagerRefChange(BeanUpdateEvent.PropertyUpdate propertyUpdate, BeanUpdateEvent event){
        logIfRCMNotSupported();
        if(RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("Handle ResourceManagerRef change event");
        }
        PartitionMBean partitionMBean = (PartitionMBean)event.getProposedBean();
        if (RCMStartupService.getInstance().isPartitionActive(partitionMBean.getName())){
            ResourceManagerMBean currentResourceManagerMBean = null;
            // This is the manager name recorded before the change. It is matched by name against
            // every configured manager, and currentResourceManagerMBean stays null if no name
            // matches.
            String resourceManagerName = rcmRegistrationService.getResourceManagerForPartition(partitionMBean.getName());
            ResourceManagerMBean[] resourceManagerMBeans = RCMStartupService.getInstance().getAllResourceManagers();
            for (ResourceManagerMBean resourceManagerMBean : resourceManagerMBeans) {
                if (resourceManagerMBean.getName().equals(resourceManagerName)) {
                    currentResourceManagerMBean = resourceManagerMBean;
                    break;
                }
            }

            // This teardown is shared by both branches and runs before the new setting is applied,
            // so the old manager's constraints, restart loop protection and restart queue are
            // cleared first.
            rcmRegistrationService.removeAllConstraintsAndNotificationsForPartition(partitionMBean.getName(), currentResourceManagerMBean);
            RCMStartupService.getInstance().removeRestartLoopProtectionFromPartition(partitionMBean.getName());
            RCMStartupService.getInstance().resetRestartQueue(partitionMBean.getName());
            Loggable rcmLoggable = RCMLogger.logUpdatingRCMResourceManagerRefAtPartitionLoggable();
            Properties properties = rcmLoggable.getSupplementalAttributes();

            //Handle add/update of a ResourceManagerRef for the partition
            if(partitionMBean.getResourceManagerRef()!=null) {                
                // A non-null reference means the partition was pointed at a manager, either newly
                // or in place of another.
                if(RCMHelper.isDebugEnabled()) {
                    RCMHelper.debug("Handle ResourceManagerRef updating it");
                }
                rcmRegistrationService.removeAdditionalResourceConsumerForPartition(partitionMBean.getResourceManagerRef(), partitionMBean.getName());

                //Update the mapping of updated resourcemanager to partition
                RCMStartupService.getInstance().registerResourceManagerMBeanToPartition(partitionMBean.getResourceManagerRef(), partitionMBean.getName());
                // Protection is re-added only when the new manager defines it. Otherwise the
                // partition stays without protection after the removal above.
                if(partitionMBean.getResourceManagerRef().getRestartLoopProtection()!=null) {
                    RCMStartupService.getInstance().addRestartLoopProtectionToPartition(partitionMBean.getResourceManagerRef(), partitionMBean.getName());
                }
                //Register the resources added with the Resource Manager
                rcmRegistrationService.addResourceConsumerToPartition(partitionMBean.getResourceManagerRef().getName(), partitionMBean.getName());

                // Runtime beans are created from the partition bean, which by now references the
                // new manager.
                RCMRuntimeRegistrationService.getInstance().registerResourceManagerRuntime(partitionMBean);

                //Reinitialize the JDKRM Resource Context for the updated resources
                RCMStartupService.getInstance().reInitializeJDKRMResourceContext(partitionMBean.getName());
                properties.put("Resource Manager Ref Updated", partitionMBean.getResourceManagerRef().getName());
            } 
            else {
                // A null reference means the partition no longer uses any manager.
                if(RCMHelper.isDebugEnabled()) {
                    RCMHelper.debug("Handle ResourceManagerRef removing it");
                }
                // Resource domains are removed first. The manager mapping is then undone only if
                // the earlier lookup found the old manager, followed by the runtime beans and all
                // of the partition's meters.
                rcmRegistrationService.removeResourceDomainsForPartition(partitionMBean.getName(),false);
                if (currentResourceManagerMBean !=null)
                {
                    RCMStartupService.getInstance().unRegisterResourceManagerMBeanForPartition(currentResourceManagerMBean, partitionMBean.getName());
                }

                RCMRuntimeRegistrationService.getInstance().unregisterResourceManagerRuntime(
                        partitionMBean.getName());

                //Remove the all jdkrm metric meter for the partition
                RCMStartupService.getInstance().deleteAllJDKRMResourceMeter(partitionMBean.getName());

                // The removed manager is named in the log only when the earlier lookup found it.
                if (currentResourceManagerMBean != null) {
                    properties.put("Resource Manager Ref Removed",currentResourceManagerMBean.getName());
                }
            }
            // Set in both branches, so every record names the partition whose reference changed.
            properties.put("Resource Manager Ref Updated for Partition",partitionMBean.getName());
            rcmLoggable.log();
        }
    }

    /**
     * Handles an embedded resource manager being added to a partition; the usage check for it
     * already ran in verifyPrepareUpdate. The handler returns without logging unless the event is
     * at partition level and the partition is active.
     */
    private void handleResourceManagerAdd(BeanUpdateEvent.PropertyUpdate propertyUpdate, BeanUpdateEvent event){
        logIfRCMNotSupported();
        if(RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("Handle ResourceManager add event");
        }

        // This check comes before the PartitionMBean cast on the next step, so the cast only runs
        // for events the startup service treats as partition-level.
        if(!RCMStartupService.getInstance().isResourceManagerEventAtPartitionLevel(event)){
            return;
        }
        //Update the resource manager to partition mapping
        PartitionMBean partitionMBean = (PartitionMBean)event.getProposedBean();
        // For an inactive partition, no mapping, registration or log entry is made.
        if(!RCMStartupService.getInstance().isPartitionActive(partitionMBean.getName())) {
            return;
        }
        ResourceManagerMBean resourceManagerMBean = (ResourceManagerMBean)propertyUpdate.getAddedObject();
        RCMStartupService.getInstance().registerResourceManagerMBeanToPartition(resourceManagerMBean,partitionMBean.getName());
        // When the new manager defines restart loop protection, only the partition's restart queue
        // is reset here.
        if(resourceManagerMBean.getRestartLoopProtection()!=null) {
            RCMStartupService.getInstance().resetRestartQueue(partitionMBean.getName());
        }
        //Register the resources added
        rcmRegistrationService.addResourceConsumerToPartition(resourceManagerMBean.getName(),partitionMBean.getName());

        //Create the proxy mbeans for the resources
        RCMRuntimeRegistrationService.getInstance().registerResourceManagerRuntime(partitionMBean);

        //Reinitialize the JDKRM Resource Context for the updated resources
        RCMStartupService.getInstance().reInitializeJDKRMResourceContext(partitionMBean.getName());

        Loggable rcmLoggable = RCMLogger.logAddingRCMResourceManagerAtPartitionLoggable();
        Properties properties = rcmLoggable.getSupplementalAttributes();
        properties.put("Resource Manager Added",resourceManagerMBean.getName());
        properties.put("Resource Manager Added To Partition",partitionMBean.getName());
        rcmLoggable.log();
    }

    /**
     * Undoes an embedded manager on an active partition. It removes domains, the mapping, restart
     * loop protection, the restart queue, runtime beans and meters, in the same order used when a
     * reference is cleared.
     */
    private void handleResourceManagerRemove(BeanUpdateEvent.PropertyUpdate propertyUpdate, BeanUpdateEvent event){
        if(RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("Handle ResourceManager remove event");
        }
        if(!RCMStartupService.getInstance().isResourceManagerEventAtPartitionLevel(event)){
            return;
        }

        //Remove all the resource manager to partition mapping
        PartitionMBean partitionMBean = (PartitionMBean)event.getProposedBean();
        if(!RCMStartupService.getInstance().isPartitionActive(partitionMBean.getName())) {
            return;
        }
        // The manager comes from getRemovedObject, because the partition no longer holds it.
        ResourceManagerMBean resourceManagerMBean = (ResourceManagerMBean)propertyUpdate.getRemovedObject();
        rcmRegistrationService.removeResourceDomainsForPartition(partitionMBean.getName(),false);
        RCMStartupService.getInstance().unRegisterResourceManagerMBeanForPartition(resourceManagerMBean, partitionMBean.getName());
        RCMStartupService.getInstance().removeRestartLoopProtectionFromPartition(partitionMBean.getName());
        RCMStartupService.getInstance().resetRestartQueue(partitionMBean.getName());
        //Remove all the resource and trigger runtime mbean corresponding to old ResourceManagerMBean
        RCMRuntimeRegistrationService.getInstance().unregisterResourceManagerRuntime(
                partitionMBean.getName());

        //Remove all the jdkrm metric meter for the partition
        RCMStartupService.getInstance().deleteAllJDKRMResourceMeter(partitionMBean.getName());

        Loggable rcmLoggable = RCMLogger.logARemovingRCMResourceManagerAtPartitionLoggable();
        Properties properties = rcmLoggable.getSupplementalAttributes();
        properties.put("Resource Manager Removed",resourceManagerMBean.getName());
        properties.put("Resource Manager Removed From Partition",partitionMBean.getName());
        rcmLoggable.log();
    }

    /**
     * The proposed bean is the protection setting, and its parent is the manager. For each
     * partition using that manager, the protection is re-applied from the manager's current
     * settings and the restart queue is cleared.
     */
    private void handleRestartLoopProtectionChange(BeanUpdateEvent.PropertyUpdate propertyUpdate, BeanUpdateEvent event){
        if(RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("Handle RCM Restart Loop Protection event");
        }
        ResourceManagerMBean resourceManagerMBean = (ResourceManagerMBean)event.getProposedBean().getParentBean();
        Loggable rcmLoggable = RCMLogger.logUpdatingRCMRestartLoopProtectionLoggable();
        Properties properties = rcmLoggable.getSupplementalAttributes();
        List<PartitionMBean> affectedPartitions=RCMStartupService.getInstance().getAffectedPartitions(resourceManagerMBean);
        //No need to perform any operations for a resource manager not associated with a partition
        if(affectedPartitions.size()==0){
            return;
        }
        // The protection bean is used only to name the change in the log.
        RestartLoopProtectionMBean restartLoopProtectionMBean = (RestartLoopProtectionMBean)event.getSource();
        for(PartitionMBean partition:affectedPartitions){
            if(RCMHelper.isDebugEnabled()) {
                RCMHelper.debug("Updating Restart Loop Protection for partition : " + partition.getName());
            }
            // The same add call serves as the update. The manager is passed in, so its current
            // protection values are the ones applied.
            RCMStartupService.getInstance().addRestartLoopProtectionToPartition(resourceManagerMBean, partition.getName());
            properties.put("Affected Partition",partition.getName());
            //Reset the Restart Queue as RestartLoop Protection settings have been changed
            RCMStartupService.getInstance().resetRestartQueue(partition.getName());
        }
        properties.put("Restart Loop Protection Updated",restartLoopProtectionMBean.getName());
        rcmLoggable.log();
    }

    /**
     * Validates three kinds of edit before anything is applied: a partition's ResourceManagerRef
     * changed to a non-null manager, a trigger's Value or Action edited, and an embedded manager
     * added to a partition. Each one asks the registration service to check current usage. A false
     * result logs the partition and the manager or trigger, then throws, which rejects the whole
     * edit. All other updates pass.
     */
    private void verifyPrepareUpdate(DescriptorUpdateEvent descriptorUpdateEvent) throws DescriptorUpdateRejectedException {
        DescriptorDiff diff = (DescriptorDiff)descriptorUpdateEvent.getDiff();
        Iterator<BeanUpdateEvent> iter = diff.iterator();
        while (iter.hasNext()) {
            BeanUpdateEvent event = iter.next();
            for(BeanUpdateEvent.PropertyUpdate propertyUpdate : event.getUpdateList()) {
                switch (propertyUpdate.getUpdateType()) {
                    case BeanUpdateEvent.PropertyUpdate.CHANGE:
                        String name = propertyUpdate.getPropertyName();
                        if (event.getProposedBean() instanceof PartitionMBean
                                && RESOURCE_MANAGER_REF.equals(name)) {
                            PartitionMBean partitionMBean = (PartitionMBean)event.getProposedBean();
                            ResourceManagerMBean newResourceManagerMBean = null;
                            // The newly referenced manager is looked up by name among all
                            // configured managers. When the reference is cleared to null, no check
                            // runs and the edit is allowed.
                            ResourceManagerMBean[] resourceManagerMBeans = RCMStartupService.getInstance().getAllResourceManagers();
                            if (partitionMBean.getResourceManagerRef() != null) {
                                for (ResourceManagerMBean resourceManagerMBean : resourceManagerMBeans) {
                                    if (resourceManagerMBean.getName().equals(partitionMBean.getResourceManagerRef().getName())) {
                                        newResourceManagerMBean = resourceManagerMBean;
                                        break;
                                    }
                                }
                                // Checks the partition's current usage against the manager it
                                // would move to. A false result rejects the move.
                                boolean verify = rcmRegistrationService.validateResourceUsageForPartitionForNewResourceManager(partitionMBean.getName(), newResourceManagerMBean);
                                if (!verify) {
                                    Loggable rcmLoggable = RCMLogger.logCantMoveToNewResourceManagerAtPartitionLoggable();
                                    Properties properties = rcmLoggable.getSupplementalAttributes();
                                    properties.put("Can not move to new Resource Manager", newResourceManagerMBean.getName());
                                    properties.put("Resource Manager is not moved for Partition", partitionMBean.getName());
                                    rcmLoggable.log();
                                    throw new DescriptorUpdateRejectedException("Partition can not be moved to new Resource Manager as current usage is more than the specified value for shutdown or restart action in the trigger.");
                                }
                            }

                        } else if(event.getProposedBean() instanceof TriggerMBean && (VALUE.equals(name) || ACTION.equals(name))){
                            // For a trigger edit, the owning manager is two parents up. Every
                            // partition that uses that manager, either by reference or as its
                            // embedded manager, is checked against the resource's proposed trigger
                            // values.
                            TriggerMBean triggerMBean = (TriggerMBean)event.getSource();
                            RCMResourceMBean rcmResourceMBean = (RCMResourceMBean)event.getProposedBean().getParentBean();

                            //Find the resource manager owning the trigger
                            String resourceManagerName = ((ResourceManagerMBean)event.getProposedBean().getParentBean().getParentBean()).getName();
                            PartitionMBean[] partitionMBeans =  RCMStartupService.getInstance().getAllPartitions();
                            for(PartitionMBean partitionMBean : partitionMBeans) {
                                // A partition is matched by its reference first. The else-if then
                                // checks the embedded manager, so a partition whose reference
                                // names another manager is still checked if its embedded manager
                                // matches.
                                if(partitionMBean.getResourceManagerRef()!=null && partitionMBean.getResourceManagerRef().getName().equals(resourceManagerName)) {
                                    // The resource passed here is the proposed bean's parent, so
                                    // validation sees the edited trigger values.
                                    boolean verify = rcmRegistrationService.validateTriggerValuesForPartition(rcmResourceMBean, partitionMBean.getName());
                                    if(!verify) {
                                        Loggable rcmLoggable = RCMLogger.logCantMoveToNewResourceManagerAtPartitionLoggable();
                                        Properties properties = rcmLoggable.getSupplementalAttributes();
                                        properties.put("Can not move to new Trigger", triggerMBean.getName());
                                        properties.put("Trigger value is not updated for Partition", partitionMBean.getName());
                                        rcmLoggable.log();
                                        throw new DescriptorUpdateRejectedException("Partition can not be moved to new Resource Manager as current usage is more than the specified value for shutdown or restart action in the trigger.");
                                    }
                                }
                                else if(partitionMBean.getResourceManager()!=null && partitionMBean.getResourceManager().getName().equals(resourceManagerName)) {
                                    boolean verify = rcmRegistrationService.validateTriggerValuesForPartition(rcmResourceMBean, partitionMBean.getName());
                                    if(!verify) {
                                        Loggable rcmLoggable = RCMLogger.logCantMoveToNewResourceManagerAtPartitionLoggable();
                                        Properties properties = rcmLoggable.getSupplementalAttributes();
                                        properties.put("Can not move to new Trigger", triggerMBean.getName());
                                        properties.put("Trigger value is not updated for Partition", partitionMBean.getName());
                                        rcmLoggable.log();
                                        throw new DescriptorUpdateRejectedException("Partition can not be moved to new Resource Manager as current usage is more than the specified value for shutdown or restart action in the trigger.");
                                    }
                                }
                            }
                        }
                        break;
                    case BeanUpdateEvent.PropertyUpdate.ADD:
                        // name was declared in the CHANGE case. It is still in scope here because
                        // switch cases share one block, but it must be assigned again before use.
                        name = propertyUpdate.getPropertyName();
                        if (event.getProposedBean() instanceof PartitionMBean
                                && RESOURCE_MANAGER.equals(name)){
                            PartitionMBean partitionMBean = (PartitionMBean)event.getProposedBean();
                            // The added manager is checked against the partition's current usage
                            // before it becomes the partition's manager.
                            ResourceManagerMBean resourceManagerMBean = (ResourceManagerMBean)propertyUpdate.getAddedObject();
                            boolean verify = rcmRegistrationService.validateResourceUsageForPartitionForNewResourceManager(partitionMBean.getName(), resourceManagerMBean);
                            if(!verify) {
                                Loggable rcmLoggable = RCMLogger.logCantMoveToNewResourceManagerAtPartitionLoggable();
                                Properties properties = rcmLoggable.getSupplementalAttributes();
                                properties.put("Can not move to new Resource Manager", resourceManagerMBean.getName());
                                properties.put("Resource Manager is not moved for Partition", partitionMBean.getName());
                                rcmLoggable.log();
                                throw new DescriptorUpdateRejectedException("Partition can not be moved to new Resource Manager as current usage is more than the specified value for shutdown or restart action in the trigger.");
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns true only when the bean is a HeapRetainedMBean and the heap-retained metric is
     * unavailable. A bean of any other type always gives false, whatever the metric's state.
     */
    private boolean isHRModificationAndHRMetricNotAvailable(ConfigurationMBean mBean) {
        if (mBean instanceof HeapRetainedMBean && !RCMHelper.isHeapRetainedMetricAvailable()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The debug line names the operation and the target kind. The heap-retained-metric-missing
     * message for the partition is logged every time this is called.
     */
    private void logHRModificationAndHRMetricNotAvailable(String partitionName, String operation, String FSOrTrigger) {
        if (RCMHelper.isRcmEnabled()) {
            RCMHelper.debug("Heap Retained Metric not available but trying to " + operation + " " + FSOrTrigger + " for heap retained resource for partition " + partitionName);
        }
        Loggable l = RCMLogger.logHeapRetainedMetricNotAvailableHeapRetainedPolicyPresentLoggable(partitionName);
        l.log();
    }

    /**
     * Only informational, since callers carry on afterwards. When RCM is not enabled, it logs one
     * reason: the JDK does not support resource management, or it supports it but has it turned
     * off. Nothing is logged when RCM is enabled.
     */
    private void logIfRCMNotSupported() {
        if (!RCMHelper.isRcmEnabled()) {
            if (!RCMHelper.isRMSupportedInJDK()) {
                Loggable l = RCMLogger.logRMNotSupportedLoggable();
                l.log();
            }
            else if (!RCMHelper.isRMEnabledInJDK()) {
                Loggable l = RCMLogger.logRMNotEnabledLoggable();
                l.log();
            }
        }
    }
}
