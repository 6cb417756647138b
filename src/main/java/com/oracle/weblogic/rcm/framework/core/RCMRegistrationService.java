package com.oracle.weblogic.rcm.framework.core;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.ResourceDomainWrapperFactory;
import com.oracle.weblogic.rcm.framework.base.BaseResourceAttributes;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.base.RCMResourceAttributes;
import com.oracle.weblogic.rcm.framework.constant.ResourceHelper;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceContextManager;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceDomainManager;
import com.oracle.weblogic.rcm.framework.nonjdk.NonJDKResourceManager;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceContext;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.rcm.ResourceAttributes;
import javax.rcm.ResourceAttributesFactory;
import javax.rcm.ResourceConsumer;

import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.annotations.Service;

import weblogic.management.configuration.FairShareConstraintMBean;
import weblogic.management.configuration.RCMResourceFairShareMBean;
import weblogic.management.configuration.RCMResourceMBean;
import weblogic.management.configuration.ResourceManagerMBean;
import weblogic.management.configuration.TriggerMBean;
import weblogic.server.GlobalServiceLocator;

/**
 * RCMRegistrationService Class is a Singleton Service Class which keeps a track of all the resource domains registered to a partition
 * and then registers the resource domains to the non JDK resource manager 
 */
@Service
@Singleton
@Named
public class RCMRegistrationService {
	
	/**
	 * Partition name to its manager. Entries are created lazily by getPartitionResourceManager.
	 */
	private Map<String, PartitionResourceManager> partitionResourceManager= new HashMap<String, PartitionResourceManager>();
	/**
	 * Attribute name to partition name to fair share tuple. All partitions under one attribute
	 * share one total.
	 */
	private Map<String, Map<String, NotificationFSTuple>> attributeToNotificationFSTupleMap = new HashMap<String, Map<String, NotificationFSTuple>>();
	/**
	 * Partition name to recorded shutdown or restart values of polling based resources.
	 */
	private Map<String, ShutDownTriggerValueTuple> shutDownTriggerValueForPartition = new HashMap<String, ShutDownTriggerValueTuple>();
	
	@Inject private ServiceLocator serviceLocator;
	
	/**
	 * Constructor
	 */
	private RCMRegistrationService(){
		
	}
	
	/**
	 * Gets the partition resource manager 
	 * @param partitionName
	 * @return partition resource manager object
	 */
	private PartitionResourceManager getPartitionResourceManager(String partitionName){
		
		// Any lookup for an unknown partition creates and stores an empty manager, so getters
		// never return null for the manager itself.
		PartitionResourceManager pResourceManager = partitionResourceManager.get(partitionName);

		if(pResourceManager == null){
			pResourceManager = new PartitionResourceManager();
			partitionResourceManager.put(partitionName, pResourceManager);
		}
		return pResourceManager;
	}
	
	/**
	 *Removes the partition resource manaager
	 * @param partitionName name of the partition
	 */
	public void removePartitionResourceManager(String partitionName) {
		// Only the partition's bookkeeping is dropped here. Domains are not terminated.
		partitionResourceManager.remove(partitionName);
	}

	/**
	 * Removes the resource domain for a particular partition
	 * @param resourceType resource type
	 * @param partitionName name of the partition
	 */
	public void removeResourceDomain(String resourceType, String partitionName){
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);
		pResourceManager.removeResourceDomainWrappersForResourceType(resourceType);
	}

	/**
	 * Add the actions associated with the given rcm resource
	 * @param attr
	 * @param rcmResourceMBean
	 * @param partitionName
	 */
	public void addResourceDomainToPartitionForRCMResource(ResourceAttributes attr, RCMResourceMBean rcmResourceMBean,
			RCMResourceFairShareMBean rcmResourceFairShareMBean, String partitionName){
		registerResourceAttribute(attr);

		if(rcmResourceMBean != null){
			PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);

			// Whether the domain already existed is read before createResourceDomainForPartition,
			// which reuses an existing wrapper. The flag decides both the clean-up of old triggers
			// and whether a new mapping is added.
			boolean resourceDomExists = pResourceManager.isResourceDomainExist(rcmResourceMBean.getType());
			// IF RD exists , reuse it. If not create RD and register it
			ResourceDomainWrapper resourceDomainWrapper = createResourceDomainForPartition(attr, rcmResourceMBean.getType(),partitionName);

			// If ResourceDomainExist check if constraint and notifications exist. 
			// if yes remove them
			// add new notification and constraints
			if(resourceDomExists){
				// Constraints and notifications for the existing domain are dropped first, so the
				// triggers added below replace the old ones rather than adding to them.
				removeConstraintsAndNotificationsFromPartitionForRCMResource(attr, rcmResourceMBean, rcmResourceFairShareMBean, partitionName);
			}

			ResourceContextManager.getInstance().updateResourceDomainUsage(partitionName, resourceDomainWrapper, attr);

			// Look up the Resource Domain Wrapper for Partition System Domain and update the usage associated with the resource consumer
			String partitionSystemDomainName = resourceDomainWrapper.getName()+"-system";
			ResourceDomainWrapper partitionSystemDomain = ResourceDomainWrapperFactory.lookup(partitionSystemDomainName);
			ResourceContextManager.getInstance().updateResourceDomainUsage(RCMHelper.getPartitionSystemContextName(partitionName), partitionSystemDomain, attr);

			// Add the usage notification to the resource domain
			RCMNotification notification = serviceLocator.getService(RCMNotification.class, "UsageNotificationRuntimeUpdater");
			// This action name must match the name passed to removeRCMNotification when
			// constraints are removed, or the usage notification is never taken off the partition.
			notification.addAction("UsageNotificationRuntimeUpdater", 0, null, null);

			resourceDomainWrapper.addNotification(notification);
			pResourceManager.addRCMNotification(rcmResourceMBean.getType(), notification);

			TriggerMBean[] triggerMBeans = rcmResourceMBean.getTriggers();

			for(TriggerMBean triggerMBean : triggerMBeans){
				addConstraintsAndNotificationsToDomain(attr.getName(), rcmResourceMBean, triggerMBean, resourceDomainWrapper, partitionName);
			}
			if(rcmResourceFairShareMBean != null){
				addNotificationsForFairShareToDomain(attr.getName(), rcmResourceFairShareMBean, resourceDomainWrapper, partitionName);
			}

			// The mapping is added only for a newly created domain, because an existing one is
			// already mapped for this type.
			if(resourceDomExists == false){
				addResourceDomainMappingToPartition(rcmResourceMBean.getType(), partitionName, resourceDomainWrapper);
			}

			// Supplementary domains are handled after the main domain, and each one is created at
			// most once per partition.
			addSupplementResourceDomainToPartition(rcmResourceMBean, partitionName);
		}

	}
	
	private ResourceDomainWrapper createResourceDomainForPartition(ResourceAttributes resourceAttributes, String resourceType, String partitionName){
		ResourceDomainWrapper resourceDomainWrapper = null;

		String partitionDomainName = getPartitionDomainName(resourceType, partitionName);
		resourceDomainWrapper = getResourceDomainForPartition(partitionName, resourceType);
		// An existing wrapper mapped for this partition and type is reused. Otherwise a new domain
		// is created under the partition domain name.
		if(resourceDomainWrapper == null){
			resourceDomainWrapper = ResourceDomainWrapperFactory.newDomain(resourceAttributes, partitionDomainName);
		}
		return resourceDomainWrapper;
	}

	public void addSupplementResourceDomainToPartition(RCMResourceMBean rcmResourceMBean, String partitionName) {
		
		List<String> supplementaryResources = getSupplementResourceAttribute(rcmResourceMBean);
		for (String supplementResourceName : supplementaryResources) {
			
			ResourceAttributes attributes = serviceLocator.getService(RCMResourceAttributes.class, supplementResourceName);
			registerResourceAttribute(attributes);

			PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);
			boolean resourceDomExists = pResourceManager.isResourceDomainExist(supplementResourceName);
			
			// An existing supplementary domain is left as it is. Only a new one receives its non
			// fair share notification and its mapping.
			if (resourceDomExists == false){

				ResourceDomainWrapper resourceDomainWrapper = createResourceDomainForPartition(attributes, supplementResourceName,	partitionName);
				RCMNotification notification = serviceLocator.getService(RCMNotification.class, ResourceHelper.whichTypeOfNotification(attributes.getName(), false));

				resourceDomainWrapper.addNotification(notification);
				addResourceDomainMappingToPartition(supplementResourceName, partitionName, resourceDomainWrapper);
			}
		}
	}
	protected List<String> getSupplementResourceAttribute(RCMResourceMBean rcmResourceMBean) {
		// The attribute service registered for the resource type is cast to BaseResourceAttributes
		// to read its supplementary resource names.
		BaseResourceAttributes resourceAttributeForRCMResource = (BaseResourceAttributes)serviceLocator.getService(RCMResourceAttributes.class, rcmResourceMBean.getType());
		return resourceAttributeForRCMResource.getSupplementResourceAttribute();
	}

   /**
 * Register resource attribute
 * @param attr
 */
private void registerResourceAttribute(ResourceAttributes attr){
	   boolean attributeAlreadyRegistered = false;
		// Attributes are matched by name, not identity, so a second instance with the same name is
		// never registered.
		ResourceAttributes[] resourceAttributesList = ResourceAttributesFactory.getRegistered();

		for(ResourceAttributes resourceAttributes: resourceAttributesList){
			if(resourceAttributes.getName().equals(attr.getName())){
				attributeAlreadyRegistered = true;
				break;
			}
		}

		if(!attributeAlreadyRegistered){
		ResourceAttributesFactory.register(attr);
		}
   }

/**
 * Creates the resource domain if required for the particular rd and partition
 * @param resourceType resource type
 * @param partitionName name of the partition
 * @param attr resource attribute
 */
	public void createResourceDomainIfRequired(String resourceType, String partitionName, ResourceAttributes attr){
		registerResourceAttribute(attr);

		String partitionDomainName = getPartitionDomainName(resourceType, partitionName);

		ResourceDomainWrapper resourceDomainWrapper = getResourceDomainForPartition(partitionName, resourceType);
		if (resourceDomainWrapper == null) {
			resourceDomainWrapper = ResourceDomainWrapperFactory.newDomain(attr, partitionDomainName);
			addResourceDomainMappingToPartition(resourceType, partitionName, resourceDomainWrapper);
		}

		final ResourceConsumer resourceConsumer = ResourceConsumer.newConsumer(partitionName);

		synchronized (resourceDomainWrapper.getLock()) {
			initializeRDArtifacts(partitionName, resourceConsumer, resourceDomainWrapper);
			// The counter is incremented after initializeRDArtifacts, so the first SPI caller
			// still sees 0 and registers the domain. Swapping these two lines would skip
			// registration.
			resourceDomainWrapper.incrementSharedCounter();
		}
	}

	/**
	 * Deletes the resource domain given a particular resource type and parttion name
	 * @param resourceType resource type
	 * @param partitionName name of the partition
	 */
	
	public void deleteResourceDomainIfRequired(String resourceType, String partitionName){
		boolean isDomainDeleted = false;
		ResourceDomainWrapper resourceDomainWrapper = getResourceDomain(partitionName, resourceType);
		if (resourceDomainWrapper != null) {
			synchronized (resourceDomainWrapper.getLock()) {
				// The counter is decremented before deleteResource, because deleteResource only
				// tears the domain down when the counter has reached 0.
				resourceDomainWrapper.decrementSharedCounter();
				isDomainDeleted = deleteResource(partitionName, resourceDomainWrapper);
				if (isDomainDeleted) {
					removeResourceDomain(resourceType, partitionName);
					if (RCMHelper.SYSTEM_ACCOUNTING_ENABLED) {
						// The system counterpart is only looked up for a user partition. A name
						// already ending in "-system" would otherwise be mapped to a system
						// context of a system context.
						if (!partitionName.endsWith("-system")) {
							String systemPartitionName = RCMHelper.getPartitionSystemContextName(partitionName);
							ResourceDomainWrapper systemResourceDomain = getResourceDomain(systemPartitionName, resourceType);
							if (systemResourceDomain != null) {
								synchronized (systemResourceDomain.getLock()) {
									systemResourceDomain.decrementSharedCounter();
									deleteResource(systemPartitionName, systemResourceDomain);
								}
							}
						}
					}
					// Check and Delete the Resource Domain that is now not needed by the Resource Manager
					if (ResourceDomainWrapperFactory.lookup(resourceDomainWrapper.getName()) != null) {
						ResourceDomainWrapperFactory.terminateDomain(resourceDomainWrapper.getName());
					}
				}// end of isdeleteresource
			}// end of sync block
		}// end of if resource domain wrapper exists

	}
	

	/**
	 * Removes the constraints and notifications from the partition for a particular rcm resource
	 * @param attr resource attributes
	 * @param rcmResourceMBean - RCMResource mbean
	 * @param rcmResourceFairShareMBean RCM Resource Fair Share MBean, may be null
	 * @param partitionName Name of the partition
	 */
	public void removeConstraintsAndNotificationsFromPartitionForRCMResource(ResourceAttributes attr, RCMResourceMBean rcmResourceMBean, 
			RCMResourceFairShareMBean rcmResourceFairShareMBean, String partitionName){
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);

		getPartitionDomainName(rcmResourceMBean.getType(), partitionName);
		ResourceDomainWrapper resourceDomainWrapper = getResourceDomainForPartition(partitionName, rcmResourceMBean.getType());

		// remove constraints and notifications
		if (resourceDomainWrapper != null) {
			// Remove the usage notification of the Resource Domain Wrapper
			pResourceManager.removeRCMNotification(rcmResourceMBean.getType(), "UsageNotificationRuntimeUpdater");

			TriggerMBean[] triggerMBeans = rcmResourceMBean.getTriggers();

			for (TriggerMBean triggerMBean : triggerMBeans) {
				pResourceManager.removeRCMNotification(rcmResourceMBean.getType(), triggerMBean.getName());
				pResourceManager.removeRCMConstraint(rcmResourceMBean.getType(), triggerMBean.getName());
				removeShutDownTriggerValueForPartition(attr.getName(), triggerMBean.getAction(), partitionName);
			}
			if (rcmResourceFairShareMBean != null) {
				removeNotificationsForFairShareToDomain(attr.getName(), rcmResourceFairShareMBean,
						rcmResourceFairShareMBean.getFairShareConstraint(), partitionName);
			}
		}
	}

	//removes the constraint and notifications for the given partition
			public void removeAllConstraintsAndNotificationsForPartition(String partitionName, ResourceManagerMBean resourceManagerMBean){
				if (resourceManagerMBean != null) {
					RCMResourceMBean rcmResourceMBean;
					RCMResourceFairShareMBean rcmResourceFairShareMBean;
					
					ResourceAttributes attr = null;
					// File open has no fair share, so null is passed for it
					rcmResourceMBean = resourceManagerMBean.getFileOpen();
					if (rcmResourceMBean != null) {
						attr = RCMStartupService.getInstance().getResourceAttributeClass(rcmResourceMBean);
						removeConstraintsAndNotificationsFromPartitionForRCMResource(attr, rcmResourceMBean, null, partitionName);
					}
					rcmResourceMBean = resourceManagerMBean.getCpuUtilization();
					// The CPU MBean is read both as the resource and as its fair share view.
					rcmResourceFairShareMBean = resourceManagerMBean.getCpuUtilization();
					if (rcmResourceMBean != null) {
						attr = RCMStartupService.getInstance().getResourceAttributeClass(rcmResourceMBean);
						removeConstraintsAndNotificationsFromPartitionForRCMResource(attr, rcmResourceMBean, rcmResourceFairShareMBean, partitionName);
					}
					rcmResourceMBean = resourceManagerMBean.getHeapRetained();
					// The heap MBean is read both as the resource and as its fair share view.
					rcmResourceFairShareMBean = resourceManagerMBean.getHeapRetained();
					if (rcmResourceMBean != null) {
						attr = RCMStartupService.getInstance().getResourceAttributeClass(rcmResourceMBean);
						removeConstraintsAndNotificationsFromPartitionForRCMResource(attr, rcmResourceMBean, rcmResourceFairShareMBean, partitionName);
					}
				}
			}
	//###################CONSTRAINTS ADDITION Methods##############
	private void addConstraintsAndNotificationsToDomain(String attrName,
			RCMResourceMBean rcmResourceMBean, TriggerMBean triggerMBean, ResourceDomainWrapper resourceDomainWrapper, String partitionName) {
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);
		long value;	
		String action;
		
		value = triggerMBean.getValue();
		action = triggerMBean.getAction(); 
		
		if (ResourceHelper.isConstraint(attrName,action)) {
			// Add this constraint and its action
			RCMConstraint constraint = serviceLocator.getService(RCMConstraint.class, ResourceHelper.whichTypeOfConstraint(attrName));
			if(constraint != null){
			constraint.addAction(triggerMBean.getName(), ResourceHelper.getValuesForResource(attrName, value), action, 
					ResourceHelper.getInbuiltActionClass(serviceLocator, attrName, action));
			resourceDomainWrapper.addConstraint(constraint);
			pResourceManager.addRCMConstraint(rcmResourceMBean.getType(), constraint);
			}
		} else {
			// action is not of type constraint hence it is converted notification
			// Add this notification and then call its action like notify , shutdown
			// restart etc
			RCMNotification notification = serviceLocator.getService(RCMNotification.class, ResourceHelper.whichTypeOfNotification(attrName, false));
			if(notification != null){
			notification.addAction(triggerMBean.getName(), ResourceHelper.getValuesForResource(attrName, value), action,
					ResourceHelper.getInbuiltActionClass(serviceLocator, attrName, action));
			resourceDomainWrapper.addNotification(notification);
			pResourceManager.addRCMNotification(rcmResourceMBean.getType(), notification);
			}
		}

		addShutDownTriggerValueForPartition(attrName, action, ResourceHelper.getValuesForResource(attrName, value), partitionName);
	}
	
	/************ add the shutdown trigger value of poll based resources ***********************/
	private void addShutDownTriggerValueForPartition(String attrName, String action, long value, String partitionName){
		// Only shutdown and restart triggers on polling based resources are recorded. One value is
		// kept per attribute per partition, and a later trigger for the same attribute overwrites
		// an earlier one.
		if((action.equals("shutdown") || action.equals("restart")) && ResourceHelper.isPollingBasedResources(attrName)){
			ShutDownTriggerValueTuple shutDownTriggerValueTuple = shutDownTriggerValueForPartition.get(partitionName);
			if(shutDownTriggerValueTuple == null){
				shutDownTriggerValueTuple = new ShutDownTriggerValueTuple(attrName, value);
			}
			else {
				shutDownTriggerValueTuple.addShutDownTriggerValueTuple(attrName, value);
			}
			shutDownTriggerValueForPartition.put(partitionName, shutDownTriggerValueTuple);
		}
	}
	
	/************ remove the shutdown trigger value of poll based resources ****************/
	private void removeShutDownTriggerValueForPartition(String attrName, String action, String partitionName){
		if((action.equals("shutdown") || action.equals("restart")) && ResourceHelper.isPollingBasedResources(attrName)){
			ShutDownTriggerValueTuple shutDownTriggerValueTuple = shutDownTriggerValueForPartition.get(partitionName);
			if(shutDownTriggerValueTuple != null){
				// Only the entry for this attribute is dropped. The partition keeps its tuple even
				// when it becomes empty.
				shutDownTriggerValueTuple.getShutdownValueForResource().remove(attrName);
				shutDownTriggerValueForPartition.put(partitionName, shutDownTriggerValueTuple);
			}
		}
	}
	
	/************ get the shutdown trigger value of poll based resources ****************/
	public long getShutDownTriggerValueForResourceForPartition(String attrName, String partitionName){
		ShutDownTriggerValueTuple shutDownTriggerValueTuple = shutDownTriggerValueForPartition.get(partitionName);
		if(shutDownTriggerValueTuple != null && shutDownTriggerValueTuple.getShutdownValueForResource().get(attrName) != null){
			return shutDownTriggerValueTuple.getShutdownValueForResource().get(attrName);
		}
		// 0 means no shutdown or restart value is recorded for this attribute in this partition.
		return 0;
	}
	
	
	/**
	 * Adds partition specific notification for the fair share policy
	 * 
	 * @param attrName
	 * @param resourceFairShareMBean
	 * @param resourceDomainWrapper
	 * @param partitionName
	 */
	private void addNotificationsForFairShareToDomain(String attrName, RCMResourceFairShareMBean resourceFairShareMBean, ResourceDomainWrapper resourceDomainWrapper, String partitionName) {
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);
		FairShareConstraintMBean fairShareConstraintMBean = resourceFairShareMBean.getFairShareConstraint();
		if (fairShareConstraintMBean != null) {
			RCMNotification notification = serviceLocator.getService(RCMNotification.class, ResourceHelper.whichTypeOfNotification(attrName, true));

			if (notification != null) {
				
				notification.addAction(fairShareConstraintMBean.getName(), fairShareConstraintMBean.getValue(), "fairshare",
						ResourceHelper.getInbuiltActionClass(serviceLocator, attrName, "fairshare"));
				
					resourceDomainWrapper.addNotification(notification);
					pResourceManager.addRCMFSNotification(resourceFairShareMBean.getType(), notification);
					// adding notification mapping to attribute name
					
					Map<String, NotificationFSTuple> rcmNotifications = attributeToNotificationFSTupleMap.get(attrName);
					// The inner map is keyed by partition name, so each partition holds at most
					// one fair share notification per attribute. Adding again replaces the earlier
					// tuple.
					if(rcmNotifications == null){
						rcmNotifications = new HashMap<String, NotificationFSTuple> ();
					}
					NotificationFSTuple notificationFSTuple = new NotificationFSTuple(fairShareConstraintMBean.getName(), 
							fairShareConstraintMBean.getValue(), notification);
					rcmNotifications.put(partitionName, notificationFSTuple);
					attributeToNotificationFSTupleMap.put(attrName, rcmNotifications);
					// The new share changes the total, so every partition's threshold for this
					// attribute is recomputed, this one included.
					updateFSNotificationValuesForAttribute(attrName);
			}
		}
	}

	/**
	 * Whenever a new FS notification comes for an attribute each of the
	 * notifications has to be updated according to its partition weightage to
	 * the attribute weightage for all partitions. Also whenever FS policy for a
	 * particular partition is removed then this method need to be used to update
	 * the notifications
	 * 
	 * @param attrName
	 */
	private void updateFSNotificationValuesForAttribute(String attrName) {
		// Called after any add, update or remove of a fair share, because the thresholds of all
		// partitions depend on the total. Changing one share without calling this leaves the other
		// partitions scaled to the old total.
		if (attributeToNotificationFSTupleMap.get(attrName) != null) {
			long totalFSValueForAttribute = getTotalFairShareForAttribute(attrName);
			Map<String, NotificationFSTuple> partitionNotificationFSTupleMap = attributeToNotificationFSTupleMap.get(attrName);
			if (partitionNotificationFSTupleMap != null) {
				Set<String> keys = partitionNotificationFSTupleMap.keySet();
				for (String key : keys) {
					NotificationFSTuple notificationFSTuple = partitionNotificationFSTupleMap.get(key);
					long fsValueForPartition = notificationFSTuple.getFairShare();
					RCMNotification rcmNotification = notificationFSTuple.getRcmNotification();
					//updating value for Notification in partition
					double notificationValue = ((double) fsValueForPartition / (double) totalFSValueForAttribute);
 					rcmNotification.updateAction(notificationFSTuple.getName(),
							Math.round(notificationValue * ResourceHelper.getMaxValueForResource(attrName)),
							rcmNotification.getAction(), rcmNotification.getActionClass());
				}
			}
		}

	}

	/**
	 * Gets the total fair share allocated to an attribute across partitions
	 * @param attrName
	 * @return total fair share of the attribute
	 */
	private long getTotalFairShareForAttribute(String attrName) {
		long totalValue = 0;
		if (attributeToNotificationFSTupleMap.get(attrName) == null) {
			return totalValue;
		}
		Map<String, NotificationFSTuple> partitionNotificationFSTupleMap = attributeToNotificationFSTupleMap.get(attrName);
		Set<String> keys = partitionNotificationFSTupleMap.keySet();
		for (String key : keys) {
			NotificationFSTuple notificationFSTuple = partitionNotificationFSTupleMap.get(key);
			totalValue += notificationFSTuple.getFairShare();
		}
		return totalValue;
	}

	public long getActualValueForResourceHavingFS(String attrName, long fairShare, long maxValue) {
		// A zero share or a zero total returns the unscaled maximum rather than dividing by zero.
		// Otherwise the result is fairShare / total * maxValue, so a share of 25 out of 100 with a
		// maximum of 400 gives 100.
		if (fairShare == 0 || getTotalFairShareForAttribute(attrName) == 0)
			return maxValue;
		double notificationValue = ((double) fairShare / (double) getTotalFairShareForAttribute(attrName));
		return Math.round(notificationValue * maxValue); 
	}
	
	/**
	 * Removes the notification associated with the fair share
	 * @param resourceFairShareMBean
	 * @param fairShareConstraintMBeanToRemove
	 * @param partitionName
	 */
	private void removeNotificationsForFairShareToDomain(String attrName, RCMResourceFairShareMBean resourceFairShareMBean, 
			FairShareConstraintMBean fairShareConstraintMBeanToRemove, String partitionName) {

		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);
		if (fairShareConstraintMBeanToRemove != null) {
			pResourceManager.removeRCMFSNotification(resourceFairShareMBean.getType(), fairShareConstraintMBeanToRemove.getName());
			// Remove notification from the attribute map
			Map<String, NotificationFSTuple> partitionNotificationFSTupleMap = attributeToNotificationFSTupleMap.get(attrName);
			if (partitionNotificationFSTupleMap != null) {
				partitionNotificationFSTupleMap.remove(partitionName);
			}
			// The remaining partitions are rescaled to the smaller total once this partition's
			// share is gone.
			updateFSNotificationValuesForAttribute(attrName);
		}
	}

	/**
	 * Updates the notifications associated with the fair share
	 * 
	 * @param resourceFairShareMBean
	 * @param partitionName
	 */
	private void updateNotificationsForFairShareToDomain(String attrName, RCMResourceFairShareMBean resourceFairShareMBean, ResourceDomainWrapper resourceDomainWrapper,
			String partitionName) {
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);
		FairShareConstraintMBean fairShareConstraintMBean = resourceFairShareMBean.getFairShareConstraint();
		if (fairShareConstraintMBean != null) {
			RCMNotification rcmNotification = pResourceManager.getRCMFSNotification(resourceFairShareMBean.getType(), fairShareConstraintMBean.getName());
			if (rcmNotification != null) {
				// The existing notification is updated in place rather than removed and added again
				Map<String, NotificationFSTuple> partitionNotificationFSTupleMap = attributeToNotificationFSTupleMap.get(attrName);
				// Only the stored raw share changes here. The notification itself is updated by
				// the rescale that follows.
				NotificationFSTuple notificationFSTuple = partitionNotificationFSTupleMap.get(partitionName);
				notificationFSTuple.setFairShare(fairShareConstraintMBean.getValue());
				updateFSNotificationValuesForAttribute(attrName);
			}
		}

	}
	

//	Maps the resource domain to the partition, and its system domain to the partition's system context when system accounting is enabled

	private void addResourceDomainMappingToPartition(String resourceType, String partitionName, ResourceDomainWrapper resourceDomainWrapper) {
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);
		pResourceManager.addResourceDomainWrappers(resourceType, resourceDomainWrapper);

		if (RCMHelper.SYSTEM_ACCOUNTING_ENABLED) {
			// When system accounting is on, every partition domain has a twin named with a
			// "-system" suffix. That twin is mapped under the partition's system context name with
			// the same resource type.
			String systemDomainName = resourceDomainWrapper.getName() + "-system";
			String systemPartitionName = RCMHelper.getPartitionSystemContextName(partitionName);
			ResourceDomainWrapper systemDomainWrapper = ResourceDomainWrapperFactory.lookup(systemDomainName);

			PartitionResourceManager systemPartitionResourceManager = getPartitionResourceManager(systemPartitionName);
			systemPartitionResourceManager.addResourceDomainWrappers(resourceType, systemDomainWrapper);
		}
	}
	
	/**
	 * Gets a list of all the resource domain for a partition that has been registered by a partition
	 * @param partitionName name of the partition for which the resource domains are requested
	 * @return List of resource domains for the requested partition
	 */
	public List<ResourceDomainWrapper> getAllResourceDomainForPartition(String partitionName) {
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);
		return pResourceManager.getResourceDomainWrappers();
	}
	
	public void addResourceConsumerToPartition(String resourceManagerName, String partitionName){
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);
		
		List<ResourceDomainWrapper> resourceDomainList = getAllResourceDomainForPartition(partitionName);
		ResourceConsumer resourceConsumer = ResourceConsumer.newConsumer(partitionName);
		pResourceManager.setResourceManager(resourceManagerName);
		if (resourceDomainList != null) {
			for (ResourceDomainWrapper resourceDomainWrapper : resourceDomainList) {
				synchronized (resourceDomainWrapper.getLock()) {
					initializeRDArtifacts(partitionName, resourceConsumer, resourceDomainWrapper);
					// initializeRDArtifacts runs before the flag is set, because it registers the
					// domain only while no resource manager uses it.
					resourceDomainWrapper.setRMUsingDomain(true);
				}
			}
		}
	}
	/**
	 * Creates a new consumer to the resource domain for the partition based on the RCM Resource type
	 * @param rcmResourceMBean RCM Resource MBean
	 * @param partitionName Name of the partition
	 */
	public void addResourceConsumerToPartitionForRcmResource(RCMResourceMBean rcmResourceMBean, String partitionName){
		String resourceType = rcmResourceMBean.getType();
		if (RCMHelper.isDebugEnabled()) {
			RCMHelper.debug("RCMRegistrationService.addResourceConsumerToPartitionForRcmResource called");
		}
		ResourceConsumer resourceConsumer = ResourceConsumer.newConsumer(partitionName);
		// Get the Resource Domain for the Partition
		ResourceDomainWrapper resourceDomainWrapper = getResourceDomain(partitionName, resourceType);
		synchronized (resourceDomainWrapper.getLock()) {
			initializeRDArtifacts(partitionName, resourceConsumer, resourceDomainWrapper);
			// Same order as in addResourceConsumerToPartition: registration first, then the domain
			// is marked as used by the resource manager.
			resourceDomainWrapper.setRMUsingDomain(true);
		}
	}

	/**
	 * Gets the resource domain for the partition according to the requested resource type
	 * @param partitionName name of the partition
	 * @param resourceType resource type
	 * @return resource domain wrapper 
	 */
	private ResourceDomainWrapper getResourceDomain(String partitionName, String resourceType){
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);
		return pResourceManager.getResourceDomainWrapper(resourceType);
	}

	/**
	 * Gets the resource domain for the partition according to the requested resource type
	 * @param partitionName
	 * @param resourceType
	 * @return resource domain wrapper object
	 */
	public ResourceDomainWrapper getResourceDomainForPartition(String partitionName, String resourceType){
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);
		return pResourceManager.getResourceDomainWrapper(resourceType);
		
	}

	private void initializeRDArtifacts(String partitionName, final ResourceConsumer resourceConsumer, final ResourceDomainWrapper resourceDomainWrapper) {
		synchronized (resourceDomainWrapper.getLock()) {
			// Check for Shared Counter in RD
			if (resourceDomainWrapper.getSharedCounter() == 0 && !resourceDomainWrapper.isRMUsingDomain()) {
				if (RCMHelper.isDebugEnabled()) {
					RCMHelper.debug("RCMRegistrationService : registering resource domain with resource domain manager");
				}
				if (!resourceDomainWrapper.hasConsumer(resourceConsumer))
					resourceDomainWrapper.addConsumer(resourceConsumer);
				ResourceDomainManager.getInstance().addResourceDomain(partitionName, resourceDomainWrapper);
				// The non JDK resource task is added only once the partition has finished
				// initializing.
				boolean partitionInitializationFlag = RCMInitializationService.getInstance().getPartitionLocknFlag(partitionName).isInitialized;
				if (partitionInitializationFlag) {
					// add non jdk resource task with the partition

					NonJDKResourceManager.getInstance().addNonJDKResourceTask(partitionName, resourceDomainWrapper);
				}
			} else {
				if (RCMHelper.isDebugEnabled()) {
					RCMHelper.debug("RCMRegistrationService : not registering resource domain. " + "SPI Shared counter [" + resourceDomainWrapper.getSharedCounter()
							+ "], isResourceManagerUsingDomain [" + resourceDomainWrapper.isRMUsingDomain() + "]");
				}
			}
		}
	}

	/**
	 * Removes the resource consumer from the list of consumers for a resource domain for a particular partition
	 * @param rcmResourceMBean RCM Resource MBean
	 * @param partitionName Name of the partition
	 */
	public void removeResourceConsumerForPartitionForRcmResource(RCMResourceMBean rcmResourceMBean, String partitionName) {
		if (rcmResourceMBean != null) {
			String resourceType = rcmResourceMBean.getType();
			removeResourceDomain(resourceType, partitionName);
			removeSupplementResourceDomainFromPartition(rcmResourceMBean, partitionName);
		}
	}

	private void removeSupplementResourceDomainFromPartition(RCMResourceMBean rcmResourceMBean, String partitionName) {
		List<String> supplementResources = getSupplementResourceAttribute(rcmResourceMBean);
		for (String supplementResourceName : supplementResources) {
			removeResourceDomain(supplementResourceName, partitionName);
		}
	}

	/**
	 * Delete resource from the resource domain for a particular partition
	 * @param partitionName name of the partition
	 * @param resourceDomainWrapper
	 * @return true if resource is deleted else false
	 */
	private boolean deleteResource(String partitionName, ResourceDomainWrapper resourceDomainWrapper) {
		boolean isDebugEnabled = RCMHelper.isDebugEnabled();
		ResourceConsumer[] resourceConsumer = resourceDomainWrapper.getResourceConsumers();

		synchronized (resourceDomainWrapper.getLock()) {
			// Teardown requires that no SPI user remains, that no resource manager uses the
			// domain, and that the domain is not already terminated. Any one of these keeps the
			// domain alive and the method returns false.
			if (resourceDomainWrapper.getSharedCounter() == 0 && !resourceDomainWrapper.isRMUsingDomain() && !resourceDomainWrapper.isTerminated()) {
				NonJDKResourceManager.getInstance().removeNonJDKResourceTask(partitionName, resourceDomainWrapper);
				// For disposable resources, relinquish the remaining usage
				if (resourceDomainWrapper.getResourceAttributes().isDisposable()) {
					if (resourceDomainWrapper.getUsage() > 0) {
						final long currentUsage = resourceDomainWrapper.getUsage();
						resourceDomainWrapper.setForceRelinquish(true);
						// For disposable resources the remaining usage is forcibly given back
						// before the consumer is removed, so it is not left counted against the
						// domain.
						resourceDomainWrapper.relinquish(currentUsage);
					}
				}
				if (resourceConsumer.length > 0) {
					resourceDomainWrapper.removeConsumer(resourceConsumer[0]);
				}
				resourceDomainWrapper.removeTimer();
				ResourceDomainManager.getInstance().deleteResourceDomain(partitionName, resourceDomainWrapper);
				if (isDebugEnabled) {
					RCMHelper.debug("RCMRegistrationService : resource domain is being destroyed : SPI shared-counter [" + resourceDomainWrapper.getSharedCounter()
							+ "], isResourceManagerUsingRD [" + resourceDomainWrapper.isRMUsingDomain() + "]" + "Resource Domain Name [" + resourceDomainWrapper.getName() + "]");
				}
				return true;
			} else if (resourceDomainWrapper.isTerminated()) {
				if (isDebugEnabled) {
					RCMHelper.debug("RCMRegistrationService : resource domain already terminated :" + "SPI shared-counter [" + resourceDomainWrapper.getSharedCounter()
							+ "], isResourceManagerUsingRD [" + resourceDomainWrapper.isRMUsingDomain() + "]" + "isTerminated [" + resourceDomainWrapper.isTerminated()
							+ "]Number of Resource Consumers [" + resourceConsumer.length + "]partitionName [" + partitionName + "]Resource Domain Name ["
							+ resourceDomainWrapper.getName() + "]");
				}
				return true;
			} else {
				if (isDebugEnabled) {
					RCMHelper.debug("RCMRegistrationService : resource domain not destroyed : shared-counter [ " + resourceDomainWrapper.getSharedCounter()
							+ " ], isUsedByRM [" + resourceDomainWrapper.isRMUsingDomain() + "] Resource Domain Name [" + resourceDomainWrapper.getName() + "]");
				}
				return false;
			}

		}

	}

	public void removeAdditionalResourceConsumerForPartition(ResourceManagerMBean resourceManagerMbean, String partitionName){
			RCMResourceMBean rcmResourceMBean;


			rcmResourceMBean = resourceManagerMbean.getFileOpen();
			if(rcmResourceMBean != null){
				// Removal runs only when the partition has no domain mapped for this type. It then
				// also drops the mappings of the type's supplementary domains.
				if(findResourceConsumerForPartitionForRcmResource(rcmResourceMBean, partitionName) == false){
					removeResourceConsumerForPartitionForRcmResource(rcmResourceMBean, partitionName);
				}
			}
			rcmResourceMBean = resourceManagerMbean.getHeapRetained();
			if(rcmResourceMBean != null){
				if(findResourceConsumerForPartitionForRcmResource(rcmResourceMBean, partitionName) == false){
					removeResourceConsumerForPartitionForRcmResource(rcmResourceMBean, partitionName);
				}
			}
			rcmResourceMBean = resourceManagerMbean.getCpuUtilization();
			if(rcmResourceMBean != null){
				if(findResourceConsumerForPartitionForRcmResource(rcmResourceMBean, partitionName) == false){
					removeResourceConsumerForPartitionForRcmResource(rcmResourceMBean, partitionName);
				}
			}		
	}

	private boolean findResourceConsumerForPartitionForRcmResource(RCMResourceMBean rcmResourceMBean, String partitionName){
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);


		ResourceDomainWrapper resourceDomainWrapper = pResourceManager.getResourceDomainWrapper(rcmResourceMBean.getType());
		boolean found = false;
	
		if (resourceDomainWrapper != null) {
			found = true;
		}

		return found;
	}
	
	
	/**
	 * Remove the resource domains that are mapped to particular partition So,
	 * iterate through all the resource domains and see for which resource
	 * domains is this partition name mapped and remove them
	 * 
	 * @param partitionName
	 * @param isForce true for force delete, otherwise gracefully delete the resource
	 */
	public void removeResourceDomainsForPartition(String partitionName, boolean isForce) {
		List<ResourceDomainWrapper> resourceDomainRemovalList = new ArrayList<ResourceDomainWrapper>();
		List<ResourceDomainWrapper> resourceDomainList = getAllResourceDomainForPartition(partitionName);

		if (resourceDomainList != null) {
			for (ResourceDomainWrapper resourceDomainWrapper : resourceDomainList) {
				if(lockAndDeleteResourceDomain(partitionName, resourceDomainWrapper, isForce)){
					resourceDomainRemovalList.add(resourceDomainWrapper);
				}
			}
			// First remove the resource domains.
			PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);

			// Mappings are removed after the loop, so removal cannot disturb iteration over the
			// list returned for the partition.
			for (ResourceDomainWrapper resourceDomainWrapper : resourceDomainRemovalList) {
				pResourceManager.removeResourceDomainWrappers(resourceDomainWrapper.getName());
			}
		}
		/*
		 * Check If System Accounting Feature is enabled.
		 * If yes iterate the list of resource domain wrappers attached to Resource Manager.
		 * For System Partition i.e. partitionName-system, find all the resource domains
		 * which have -system suffix.
		 * Do the operations for delete and terminate the same way as done for user partition
		 * the collection of system resource domain remove list should be individual and should not be added to regular resource domain list
		 */
		if (RCMHelper.SYSTEM_ACCOUNTING_ENABLED ) {
			String systemPartitionName = RCMHelper.getPartitionSystemContextName(partitionName);

			List<ResourceDomainWrapper> systemResourceDomainRemovalList = new ArrayList<ResourceDomainWrapper>();
			List<ResourceDomainWrapper> systemResourceDomainList = getAllResourceDomainForPartition(systemPartitionName);
			boolean isResourceFound = false;
			if (systemResourceDomainList != null) {
				// Only system domains whose user counterpart was actually deleted are considered.
				// They are matched by the user domain name plus "-system".
				for (ResourceDomainWrapper resourceDomainWrapper : resourceDomainRemovalList) {
					for (ResourceDomainWrapper systemResourceDomainWrapper : systemResourceDomainList) {
						isResourceFound = false;
						if ((resourceDomainWrapper.getName() + "-system").equals(systemResourceDomainWrapper.getName())) {
							if(lockAndDeleteResourceDomain(systemPartitionName, systemResourceDomainWrapper, isForce)){
								systemResourceDomainRemovalList.add(systemResourceDomainWrapper);
							}
							isResourceFound = true;
							break;
						}
					}
					if(!isResourceFound){
						if (RCMHelper.isDebugEnabled()) {
							RCMHelper.debug("System Accounting is enabled."
									+ "However no System Resource Domain is found for"
									+ "Resource Domain "+resourceDomainWrapper.getName() + ".");
						}
					}
				}
				// First remove the resource domains.
				PartitionResourceManager systemPartitionResourceManager = getPartitionResourceManager(systemPartitionName);

				for (ResourceDomainWrapper resourceDomainWrapper : systemResourceDomainRemovalList) {
					systemPartitionResourceManager.removeResourceDomainWrappers(resourceDomainWrapper.getName());
				}
			}
		}

		// Termination runs after both user and system mappings are gone. Domains already
		// terminated by deleteResource are skipped.
		for (ResourceDomainWrapper resourceDomainWrapper : resourceDomainRemovalList) {
			if(!resourceDomainWrapper.isTerminated()){
				// Check and Delete the Resource Domain that is now not needed by the Resource Manager
			ResourceDomainWrapperFactory.terminateDomain(resourceDomainWrapper.getName());
			}
			
		}
	}
	
	/**
	 * Locks the wrapper, marks it as no longer used by the resource manager and deletes the resource
	 * @param partitionName
	 * @param resourceDomainWrapper
	 * @param isForce
	 * @return true if the resource was deleted
	 */
	private boolean lockAndDeleteResourceDomain(String partitionName, ResourceDomainWrapper resourceDomainWrapper, boolean isForce){
		synchronized (resourceDomainWrapper.getLock()) {
			// The resource manager flag is cleared first so that deleteResource can pass its
			// check. With the flag still set, a partition stop would never delete its domains.
			resourceDomainWrapper.setRMUsingDomain(false);
			// On a forced removal the listeners of the partition's resource context are cleaned up
			// before the domain is deleted.
			if(isForce){
				RCMResourceContextManager rcmResourceContextManager = 
						GlobalServiceLocator.getServiceLocator().getService(RCMResourceContextManager.class);
				RCMResourceContext rcmResourceContext = rcmResourceContextManager.findOrCreateRCMResourceContext(partitionName);
				if (rcmResourceContext instanceof RCMResourceContextExtension) {
					RCMResourceContextExtension rcmResourceContextExtension = (RCMResourceContextExtension) rcmResourceContext;
					rcmResourceContextExtension.cleanupRegisteredListeners();
				}
			}
			return deleteResource(partitionName, resourceDomainWrapper);
		}
	}
	
	/**
	 * Removes the resource domains and the partition resource manager when the partition stops
	 * @param partitionName 
	 */
	public void removeResourceConsumerOnPartitionStop(String partitionName) {
		// Domains are removed before the partition manager. Calling removePartitionResourceManager
		// first would make the lookups in removeResourceDomainsForPartition create a new, empty
		// manager.
		removeResourceDomainsForPartition(partitionName, true);
		removePartitionResourceManager(partitionName);

	}
	
	public boolean validateResourceUsageForPartitionForNewResourceManager(
			String partitionName, ResourceManagerMBean resourceManagerMbean) {
		if (resourceManagerMbean != null) {
			RCMResourceMBean rcmResourceMBean;
			rcmResourceMBean = resourceManagerMbean.getCpuUtilization();
			if (!validateTriggerValuesForPartition(rcmResourceMBean,
					partitionName)) {
				return false;
			}
			rcmResourceMBean = resourceManagerMbean.getFileOpen();
			if (!validateTriggerValuesForPartition(rcmResourceMBean,
					partitionName)) {
				return false;
			}
			rcmResourceMBean = resourceManagerMbean.getHeapRetained();
			if (!validateTriggerValuesForPartition(rcmResourceMBean,
					partitionName)) {
				return false;
			}
		}
		return true;
	}
	
	public boolean validateTriggerValuesForPartition(RCMResourceMBean rcmResourceMBean, String partitionName){
		long shutdownValue = 0;
		long currentValue = 0;
		long restartValue = 0;
		
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);
		
		if(rcmResourceMBean != null){
			ResourceDomainWrapper resourceDomainWrapper = pResourceManager.getResourceDomainWrapper(rcmResourceMBean.getType());
			if(resourceDomainWrapper != null){
				TriggerMBean[] triggerMBeans = rcmResourceMBean.getTriggers();
			
				for(TriggerMBean triggerMBean : triggerMBeans){
					// If several shutdown or restart triggers are present, the last one in the
					// array is the one compared.
					if(triggerMBean.getAction().equals("shutdown") ){
						shutdownValue = ResourceHelper.getValuesForResource(resourceDomainWrapper.getResourceAttributes().getName(), triggerMBean.getValue());
					}
					if(triggerMBean.getAction().equals("restart")){
						restartValue = ResourceHelper.getValuesForResource(resourceDomainWrapper.getResourceAttributes().getName(), triggerMBean.getValue());
					}
				}
				// Only the usage of disposable resources is compared against the trigger values
				if(resourceDomainWrapper.getResourceAttributes().isDisposable()){
					if(resourceDomainWrapper.getUsage() > 0){
						currentValue = resourceDomainWrapper.getUsage();
					}
				}
				// A zero trigger value means the trigger is not set. Validation fails when current
				// usage is above a set shutdown or restart value. For example, a shutdown value of
				// 100 with usage at 150 returns false. For non-disposable resources currentValue
				// stays 0, so they always pass.
				if((shutdownValue > 0 && shutdownValue < currentValue) || (restartValue > 0 && restartValue < currentValue)){
					return false;
				}
			}
		}
		return true;
	}
	
	public String getResourceManagerForPartition(String partitionName){
		return partitionResourceManager.get(partitionName).getResourceManager();
	}

	public void cleaningResourceDomain(){
		partitionResourceManager = null;
	}

	public void cleanAllReferences(){
		partitionResourceManager = null;
	}

	public void addTriggerRuntime(TriggerMBean triggerMBean, RCMResourceMBean resourceMBean, String partitionName){
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);

		ResourceDomainWrapper resourceDomainWrapper = pResourceManager.getResourceDomainWrapper(resourceMBean.getType());					
		addConstraintsAndNotificationsToDomain(resourceDomainWrapper.getResourceAttributes().getName(), resourceMBean, triggerMBean, resourceDomainWrapper, partitionName);
	}

	public void removeTriggerRuntime(TriggerMBean triggerMBean, RCMResourceMBean resourceMBean, String partitionName){
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);

		ResourceDomainWrapper resourceDomainWrapper = pResourceManager.getResourceDomainWrapper(resourceMBean.getType());
		pResourceManager.removeRCMConstraint(resourceMBean.getType(), triggerMBean.getName());
		pResourceManager.removeRCMNotification(resourceMBean.getType(), triggerMBean.getName());
		if (resourceDomainWrapper != null) {
			removeShutDownTriggerValueForPartition(resourceDomainWrapper.getResourceAttributes().getName(), triggerMBean.getAction(), partitionName);
		}
	}

	public void updateTriggerRuntime(TriggerMBean triggerMBean, RCMResourceMBean resourceMBean, String partitionName){
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);
		ResourceDomainWrapper resourceDomainWrapper = pResourceManager.getResourceDomainWrapper(resourceMBean.getType());

		if (resourceDomainWrapper != null) {
			String attrName = resourceDomainWrapper.getResourceAttributes().getName();
			RCMConstraint constraint = pResourceManager.getRCMConstraint(resourceMBean.getType(), triggerMBean.getName());
			RCMNotification notification = pResourceManager.getRCMNotification(resourceMBean.getType(), triggerMBean.getName());
			boolean isConstraint = ResourceHelper.isConstraint(attrName, triggerMBean.getAction());
			
			// An update happens in place only when the trigger keeps its kind, constraint or
			// notification. A change of kind goes through the remove and re-add below.
			if( (isConstraint && constraint != null) || (isConstraint == false && notification != null)){ 
				
				if(constraint != null){
					constraint.updateAction(constraint.getName(), ResourceHelper.getValuesForResource(attrName, triggerMBean.getValue()),
							triggerMBean.getAction(), ResourceHelper.getInbuiltActionClass(serviceLocator, attrName, triggerMBean.getAction()));
				} else if(notification != null){
					// The recorded shutdown value is removed under the old action and added again
					// under the new one. A trigger that changes away from shutdown or restart
					// therefore loses its recorded value.
					removeShutDownTriggerValueForPartition(attrName, notification.getAction(), partitionName);
					notification.updateAction(notification.getName(), ResourceHelper.getValuesForResource(attrName, triggerMBean.getValue()),
							triggerMBean.getAction(),ResourceHelper.getInbuiltActionClass(serviceLocator, attrName, triggerMBean.getAction()));
					addShutDownTriggerValueForPartition(attrName, triggerMBean.getAction(), ResourceHelper.getValuesForResource(attrName, triggerMBean.getValue()), partitionName);
				}	
			} else{

				// Removal must come before addition, so the trigger of the old kind is dropped
				// before the new kind is created under the same name.
				removeTriggerRuntime(triggerMBean, resourceMBean, partitionName);
				addTriggerRuntime(triggerMBean, resourceMBean, partitionName);
			}
		}
	}

	/**
	 * This method updates the fair share defined in the policy
	 * @param rcmResourceFairShareMBean - RCM Resource Fair Share MBean
	 * @param partitionName Name of the partition
	 */
	public void updateFSRuntime(RCMResourceFairShareMBean rcmResourceFairShareMBean, String partitionName){
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);
		ResourceDomainWrapper resourceDomainWrapper = pResourceManager.getResourceDomainWrapper(rcmResourceFairShareMBean.getType());
		updateNotificationsForFairShareToDomain(resourceDomainWrapper.getResourceAttributes().getName(), rcmResourceFairShareMBean, resourceDomainWrapper, partitionName);
	}

	/**
	 * This method removes the fair share notification for the given fair share constraint
	 * @param rcmResourceFairShareMBean Rcm Resource Fair share MBean
	 * @param fairShareConstraintMBeanToRemove fair share constraint to remove
	 * @param partitionName Name of the partition
	 */
	public void removeFSRuntime(RCMResourceFairShareMBean rcmResourceFairShareMBean, FairShareConstraintMBean fairShareConstraintMBeanToRemove, String partitionName){
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);
		ResourceDomainWrapper resourceDomainWrapper = pResourceManager.getResourceDomainWrapper(rcmResourceFairShareMBean.getType());
		removeNotificationsForFairShareToDomain(resourceDomainWrapper.getResourceAttributes().getName(), rcmResourceFairShareMBean, fairShareConstraintMBeanToRemove, partitionName);
	}
	
	public void addFSRuntime(RCMResourceFairShareMBean rcmResourceFairShareMBean, String partitionName){
		PartitionResourceManager pResourceManager = getPartitionResourceManager(partitionName);
		ResourceDomainWrapper resourceDomainWrapper = pResourceManager.getResourceDomainWrapper(rcmResourceFairShareMBean.getType());
		addNotificationsForFairShareToDomain(resourceDomainWrapper.getResourceAttributes().getName(), rcmResourceFairShareMBean, resourceDomainWrapper, partitionName);
	}

	/**
	 * Holds a fair share trigger name, its raw configured share and the notification it drives.
	 * The share is stored unscaled, and the scaled threshold lives only in the notification.
	 */
	private class NotificationFSTuple{
		private String name;
		private long fairShare;
		private RCMNotification rcmNotification;	

		NotificationFSTuple(String name, long fairShare, RCMNotification rcmNotification){
			this.name = name;
			this.fairShare = fairShare;
			this.rcmNotification = rcmNotification;
		}

		public String getName() {
			return name;
		}

		private long getFairShare() {
			return fairShare;
		}
		
		public void setFairShare(long fairShare) {
			this.fairShare = fairShare;
		}

		private RCMNotification getRcmNotification() {
			return rcmNotification;
		}
	}
	
	/**** handle the tuple for shutdown trigger value of poll based resources ******/
	private class ShutDownTriggerValueTuple{
		private HashMap <String,Long>shutdownValueForResource = new HashMap<String,Long>();
		
		ShutDownTriggerValueTuple (String attrName,long value){
			shutdownValueForResource.put(attrName, value);
		}

		public void addShutDownTriggerValueTuple(String attrName,long value) {
			shutdownValueForResource.put(attrName, value);
		}
		
		public HashMap<String, Long> getShutdownValueForResource() {

			return shutdownValueForResource;
		}
	}
	
   /**
    * Gets the partition domain name 
    * @param rcmResourceType - RCM resource type
    * @param partitionName Name of the partition
    * @return partition domain name
    */
    public String getPartitionDomainName(String rcmResourceType, String partitionName){
   	 return ResourceHelper.getPartitionDomainName(rcmResourceType, partitionName);
    }
}
