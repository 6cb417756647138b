package com.oracle.weblogic.rcm.framework.core;

import com.oracle.weblogic.rcm.framework.RCMLogger;
import com.oracle.weblogic.rcm.framework.action.SlowDownActionHelper;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.base.RCMResourceAttributes;
import com.oracle.weblogic.rcm.framework.base.ResourceTypeMapper;
import com.oracle.weblogic.rcm.framework.jdkinteg.RCMResourceListenerImpl;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceContextManager;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceContext;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceContextManager;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceListener;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.security.AccessController;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.rcm.ResourceAttributes;

import jdk.management.resource.ResourceType;

import org.glassfish.hk2.api.ServiceLocator;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorUpdateListener;
import weblogic.diagnostics.image.ImageManager;
import weblogic.diagnostics.image.ImageSourceNotFoundException;
import weblogic.logging.Loggable;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.PartitionMBean;
import weblogic.management.configuration.RCMResourceFairShareMBean;
import weblogic.management.configuration.RCMResourceMBean;
import weblogic.management.configuration.ResourceManagementMBean;
import weblogic.management.configuration.ResourceManagerMBean;
import weblogic.management.configuration.RestartLoopProtectionMBean;
import weblogic.management.provider.ManagementService;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.server.GlobalServiceLocator;

/**
 * <p>
 * The class which holds the actions to be performed during startup phase of 
 * domain/partition which include: 
 * </p>
 * 1. Initialization of parameters required by RCM Framework. <br> 
 * 2. Setting up descriptor update listener at domain level.<br>
 * 3. Stop/Cleaning of parameter set in phases 1.<br> 
 * 
 */

public class RCMStartupService {

  /**
   * Instance of the service for general actions to be performed during startup.
   */
  private static final RCMStartupService INSTANCE = new RCMStartupService();
  /**
   * Kernel identity used to access the runtime domain configuration.
   */
  private static AuthenticatedSubject kernelId = (AuthenticatedSubject)AccessController
      .doPrivileged(PrivilegedActions.getKernelIdentityAction());
  /**
   * Global service locator.
   */
  private ServiceLocator serviceLocator;

  /**
   * Service to manipulate data structures at domain level.
   */
  private RCMRegistrationService rcmRegistrationService;
  /**
   * Set to hold the active partitions in domain.
   */
  private static final Set<String> activePartitions = new HashSet<>();

  /**
   * Map to store the timestamps of the partition restarts.
   */
  private final ConcurrentHashMap<String, Queue<Long>> partitionRestartMap = new ConcurrentHashMap<>();

  /**
   * Map to store if partition is restarted from RCM
   */
  private final ConcurrentHashMap<String, Boolean> isRestartedFromRCM = new ConcurrentHashMap<>();

  /**
   * Private constructor.
   */
  private RCMStartupService() {
  }

  /**
   * 
   * @return instance of RCM startup service.
   */
  public static final RCMStartupService getInstance() {
    return INSTANCE;
  }

  /**
   * performs the actions required to be performed during startup.
   */
  public void start() {
    if (RCMHelper.isDebugEnabled()) {
      RCMHelper.debug("@@ Resource Consumption Management Startup service Starting @@");
    }      
    Loggable l = RCMLogger.logStartingRCMServiceLoggable();
    l.log();
    // start() assigns serviceLocator and rcmRegistrationService, so every method that looks up
    // resource attributes or calls the registration service needs start() to have run first.
    this.serviceLocator = GlobalServiceLocator.getServiceLocator();
    this.rcmRegistrationService = serviceLocator
        .getService(RCMRegistrationService.class);
    registerUpdateListener();
    ImageManager imageManager = serviceLocator.getService(ImageManager.class);
    // The image source is registered under the name "RCM", and stop() unregisters that same name,
    // so the two strings must stay identical.
    imageManager.registerImageSource("RCM", new RCMImageSource());
    if (RCMHelper.isDebugEnabled()) {
      RCMHelper.debug("@@ Resource Consumption Management Startup service Completed @@");
    } 
    l = RCMLogger.logStartingRCMServiceDoneLoggable();
    l.log();
  }

  /**
   * register descriptor change listener to get resource manager change events in
   * the domain.
   */
  public void registerUpdateListener() {
    DomainMBean domainMBean = ManagementService.getRuntimeAccess(kernelId)
        .getDomain();
    // Each call adds another listener to the runtime domain descriptor, so start() and
    // registerUpdateListener() should not both run for the same domain.
    domainMBean.getDescriptor().addUpdateListener(createDomainDescriptorUpdateListenerAtDomain());
  }

  /**
   * Method to remove any data structure at domain that holds data corresponding
   * to the parameters in resource manager.
   * 
   * @param resourceManagerMBean
   *          resource manager bean in hierarchy
   * @param partitionName
   *          partition for which resource manager has to be removed.
   */
  public void unRegisterResourceManagerMBeanForPartition(ResourceManagerMBean resourceManagerMBean,
      String partitionName) {
    // File open has no fair-share view, so null goes in its place.
    RCMResourceMBean fileOpenMBean = resourceManagerMBean.getFileOpen();
    if (fileOpenMBean != null) {
      unRegisterResourceDomainForPartition(fileOpenMBean, null, partitionName);
    }

    // The same bean is read as both an RCMResourceMBean and its fair-share view; the resource type
    // comes from the first, and the second is passed along for fair-share data.
    RCMResourceMBean heapRetainedMBean = resourceManagerMBean.getHeapRetained();
    RCMResourceFairShareMBean heapRetained = resourceManagerMBean.getHeapRetained();
    if (heapRetainedMBean != null) {
      unRegisterResourceDomainForPartition(heapRetainedMBean, heapRetained, partitionName);
    }
    
    RCMResourceMBean cpuTimeMBean = resourceManagerMBean.getCpuUtilization();
    RCMResourceFairShareMBean cpuTime = resourceManagerMBean.getCpuUtilization();
    if (cpuTimeMBean != null) {
      unRegisterResourceDomainForPartition(cpuTimeMBean, cpuTime, partitionName);
    }
  }

  /**
   * For RCM resource mbean passed, identify the resource and fetch the specific
   * attribute that needs to be sent to platform jdk resource manager.
   * 
   * 
   * @param rcmResourceMBean
   *          RCM resource in the hierarchy
   * @return specific attribute corresponding to the RCM resource passed
   */
  protected ResourceAttributes getResourceAttributeClass(RCMResourceMBean rcmResourceMBean) {
    // The attributes service is looked up by the bean's type as the service name, so each resource
    // type needs a matching named RCMResourceAttributes service.
    return serviceLocator.getService(RCMResourceAttributes.class,
        rcmResourceMBean.getType());
  }

  /**
   * Method to remove the data structure holding policy parameter.
   * 
   * @param rcmResourceMBean
   *          constraint attribute in hierarchy
   * @param partitionName
   *          the parent partition in which rcmResourceMBean exists
   */
  private void unRegisterResourceDomainForPartition(RCMResourceMBean rcmResourceMBean,
      RCMResourceFairShareMBean rcmResourceFairShareMBean, String partitionName) {
    ResourceAttributes attr = getResourceAttributeClass(rcmResourceMBean);
    this.rcmRegistrationService
        .removeConstraintsAndNotificationsFromPartitionForRCMResource(attr,
            rcmResourceMBean, rcmResourceFairShareMBean, partitionName);
  }

  /**
   * Registers the resources of a resource manager and its restart loop
   * protection parameters to a partition.
   * 
   * @param resourceManagerMBean resource manager bean in hierarchy
   * @param partitionName partition for which resource manager has to be registered.
   */
  public void registerResourceManagerMBeanToPartition(ResourceManagerMBean resourceManagerMBean,
      String partitionName) {
    RCMResourceMBean fileOpenMBean = resourceManagerMBean.getFileOpen();
    // File open has no fair-share view, so null is passed, as in unregistration.
    if (fileOpenMBean != null)
      registerResourceDomainToPartition(fileOpenMBean, null, partitionName);

    RCMResourceMBean heapRetainedMBean = resourceManagerMBean.getHeapRetained();
    RCMResourceFairShareMBean heapRetained = resourceManagerMBean.getHeapRetained();
    if (heapRetainedMBean != null) {
      // Heap retained is registered only when the metric is available. Otherwise the policy is
      // logged and skipped, and CPU utilization is still registered below.
      if(RCMHelper.isHeapRetainedMetricAvailable()){
    	  registerResourceDomainToPartition(heapRetainedMBean, heapRetained, partitionName);
      }
      else{
    	  if (RCMHelper.isDebugEnabled()) {
    		RCMHelper.debug("Heap Retained Metric not available but heap retained policy present for "+partitionName);
    	  }
    	  Loggable l = RCMLogger.logHeapRetainedMetricNotAvailableHeapRetainedPolicyPresentLoggable(partitionName);
          l.log();
      }
    }
    
    
    
    RCMResourceMBean cpuTimeMBean = resourceManagerMBean.getCpuUtilization();
    RCMResourceFairShareMBean cpuTime = resourceManagerMBean.getCpuUtilization();
    if (cpuTimeMBean != null) {
      registerResourceDomainToPartition(cpuTimeMBean, cpuTime, partitionName);
    }
    // Restart loop protection is applied even when the resource manager has none of the three
    // resources configured.
    addRestartLoopProtectionToPartition(resourceManagerMBean, partitionName);
    
  }
  
  /**
   * Method to add restart loop protection parameter to partition
   * @param resourceManagerMBean 
   * @param partitionName
   */
  public void addRestartLoopProtectionToPartition(ResourceManagerMBean resourceManagerMBean,
	      String partitionName){
	  if (RCMHelper.isDebugEnabled()) {
		  RCMHelper.debug("Adding Restart Loop Protection for "+ partitionName +".");
	   }
	  RestartLoopProtectionMBean restartLoopProtectionMBean = resourceManagerMBean.getRestartLoopProtection();
      if(restartLoopProtectionMBean.isRestartLoopProtectionEnabled()){ //when restart protection is enabled 
    	  // The configured delay is in seconds and is stored in milliseconds, e.g. 30 becomes
    	  // 30000.
    	  long restartDelay = restartLoopProtectionMBean.getRestartDelay();
    	  restartDelay = restartDelay * 1000;
    	  // The zero check comes after the multiply, which is fine because 0 * 1000 is still 0. A
    	  // configured zero means the default quiet period is used.
    	  if(restartDelay == 0){
    		  restartDelay = RCMHelper.RESTART_QUIET_PERIOD;
    	  }
    	  long maxRestartAllowed = restartLoopProtectionMBean.getMaxRestartAllowed();
    	  // A configured zero means the default maximum number of restarts is used.
    	  if(maxRestartAllowed == 0){
    		  maxRestartAllowed = RCMHelper.MAX_RESTART_ALLOWED;
    	  }
    	  long maxRestartAllowedInterval = restartLoopProtectionMBean.getMaxRestartAllowedInterval();
    	  // For example, 3600 seconds becomes 3600000 milliseconds. A zero result falls back to
    	  // the default interval.
    	  maxRestartAllowedInterval = maxRestartAllowedInterval * 1000; //seconds to milliseconds 
    	  if(maxRestartAllowedInterval == 0){
    		  maxRestartAllowedInterval = RCMHelper.MAX_RESTART_ALLOWED_INTERVAL;
    	  }
    	  addRestartLoopProtectionParameterToPartition(partitionName, maxRestartAllowed, maxRestartAllowedInterval, restartDelay);
      }
      else{ //when restart protection is not enabled then apply default parameters 
    	  // With protection disabled, the partition still gets the default limits, so later
    	  // lookups of these parameters always find a value.
    	  addRestartLoopProtectionParameterToPartition(partitionName, RCMHelper.MAX_RESTART_ALLOWED, 
    			  RCMHelper.MAX_RESTART_ALLOWED_INTERVAL, RCMHelper.RESTART_QUIET_PERIOD);
      }
  } 
  /**
   * Method to remove the restart loop protection from partition
   * @param partitionName
   */
  public void removeRestartLoopProtectionFromPartition(String partitionName){
      // On removal the parameters are reset to the defaults rather than cleared.
      RCMHelper.setMaxRestartAllowed(partitionName, RCMHelper.MAX_RESTART_ALLOWED);
      RCMHelper.setMaxRestartAllowedInterval(partitionName, RCMHelper.MAX_RESTART_ALLOWED_INTERVAL);
      RCMHelper.setRestartDelay(partitionName, RCMHelper.RESTART_QUIET_PERIOD);
  }
  /**
   * Helper method to set the restart protection parameters
   * @param partitionName
   * @param maxRestartAllowed
   * @param maxRestartAllowedInterval
   * @param restartDelay
   */
  private void addRestartLoopProtectionParameterToPartition(String partitionName, long maxRestartAllowed,
		  long maxRestartAllowedInterval, long restartDelay){
	  RCMHelper.setMaxRestartAllowed(partitionName, maxRestartAllowed);
	  RCMHelper.setMaxRestartAllowedInterval(partitionName, maxRestartAllowedInterval);
	  RCMHelper.setRestartDelay(partitionName, restartDelay);
  }
  
    /**
     * Method to remove the data structure holding policy parameter.
     * 
     * @param rcmResourceMBean constraint attribute in hierarchy
     * @param partitionName the parent partition in which rcmResourceMBean exists
     */
    public void removeRCMResourceMBeanFromPartition(RCMResourceMBean rcmResourceMBean, RCMResourceFairShareMBean rcmResourceFairShareMBean,
        String partitionName) {
        unRegisterResourceDomainForPartition(rcmResourceMBean, rcmResourceFairShareMBean, partitionName);
    }

  /**
   * This method is used to add the RCMResourceMBean into a partition.
   * 
   * @param rcmResourceMBean
   *          policy parameter to be registered for partition partitionName
   * @param partitionName
   *          partition for which policy parameter has to be registered.
   */
     public void registerRCMResourceMBeanToPartition(RCMResourceMBean rcmResourceMBean, RCMResourceFairShareMBean rcmResourceFairShareMBean,
        String partitionName) {
        registerResourceDomainToPartition(rcmResourceMBean, rcmResourceFairShareMBean, partitionName);
    }
  
  
        /**
         * Method to add the resource domain to the particular partition.
         * 
         * @param rcmResourceMBean policy parameter to be registered to partitionName
         * @param partitionName partition for which policy parameter has to be registered.
         */
        private void registerResourceDomainToPartition(RCMResourceMBean rcmResourceMBean, RCMResourceFairShareMBean rcmResourceFairShareMBean,
            String partitionName) {
            // Exceptions are printed and not rethrown, so the caller goes on to register the
            // remaining resources and the restart loop protection.
            try {
                ResourceAttributes attr = getResourceAttributeClass(rcmResourceMBean);
                this.rcmRegistrationService.addResourceDomainToPartitionForRCMResource(attr, rcmResourceMBean, rcmResourceFairShareMBean, partitionName);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

  /**
   * Method to add a partition to list of active partitions in the domain.
   * 
   * @param partitionName
   *          partition to be added.
   */
  private synchronized void addToActivePartitions(String partitionName) {
    // activePartitions is static but is touched only from synchronized methods, and only the
    // single INSTANCE exists, so the same lock always guards it.
    activePartitions.add(partitionName);
    if (RCMHelper.isDebugEnabled()) {
      RCMHelper.debug("Added "+ partitionName + " to the list of active partitions");
    }
  }

  /**
   * Method to remove a partition from list of active partitions in the domain.
   * 
   * @param partitionName
   *          partition to be removed
   */
  private synchronized void removeFromActivePartitions(String partitionName) {
    activePartitions.remove(partitionName);
    if (RCMHelper.isDebugEnabled()) {
      RCMHelper.debug("Removed "+ partitionName + " from the list of active partitions");
    }
  }
  /**
   * Method to remove slow down state reference of the partition by which it can reset
   * @param partitionName
   */
  private synchronized void removePartitionSlowDownState(String partitionName){
	  SlowDownActionHelper.clearPartitionSlowDownStateReference(partitionName);
	  if(RCMHelper.isDebugEnabled()){
		  RCMHelper.debug("Removed SlowDownState due to different resource for Partition"
		     + partitionName + ".");
	  }	  
  }
  
  /**
   * Method to check if a partition is present in list of active partitions.
   * 
   * @param partitionName
   *          partition to lookup.
   * @return true if partition is present in the list of active partitions false otherwise.
   */
  protected synchronized boolean isPartitionActive(String partitionName) {
    boolean contains = activePartitions.contains(partitionName);
    if (RCMHelper.isDebugEnabled()) {
      RCMHelper.debug("Is "+ partitionName + " active? " + contains);
    }
    return contains;
  }

  /**
   * performs the actions that is performed when a new partition is deployed or
   * when the server is booted up with the partition already present.
   * 
   * @param partitionMBean
   *          partition to be processed.
   * @param partitionInitializationFlag not used by this method.
   */
  protected void processPartition(PartitionMBean partitionMBean, 
		  boolean partitionInitializationFlag) { 	
	if (RCMHelper.isDebugEnabled()) {
	  RCMHelper.debug("@@ Resource Consumption Management Processing Partition " + partitionMBean.getName() + "  @@");	
	}
	// An inline resource manager and a referenced one are both registered if both are present.
	ResourceManagerMBean resourceManagerMBean = partitionMBean.getResourceManager();
    if (resourceManagerMBean != null) { 
    	registerResourceManagerMBeanToPartition(resourceManagerMBean,partitionMBean.getName());
        this.rcmRegistrationService.addResourceConsumerToPartition(resourceManagerMBean.getName(), partitionMBean.getName());
      
    }
    ResourceManagerMBean resourceManagerMBeanRef = partitionMBean.getResourceManagerRef();
    if (resourceManagerMBeanRef != null) { 
      registerResourceManagerMBeanToPartition(resourceManagerMBeanRef,partitionMBean.getName());
      this.rcmRegistrationService.addResourceConsumerToPartition(resourceManagerMBeanRef.getName(), partitionMBean.getName());		
    }
    // The partition becomes active only after its resources are registered. stopPartition and
    // getAffectedPartitions ignore partitions that are not in this set.
    addToActivePartitions(partitionMBean.getName());
    // Each time a partition is processed, its "restarted by RCM" flag goes back to false.
    setRestartedFromRCM(partitionMBean.getName(), Boolean.FALSE);
    if (RCMHelper.isDebugEnabled()) {
      RCMHelper.debug("@@ Resource Consumption Management Processed Partition " + partitionMBean.getName() + "  @@");
    }
  }  
  
  /**
   * Method to add the timestamp of a partition restart to the restart queue
   * @param partitionName partition name of restarted partition
   */
  public void addRestartTimeStampForPartition(String partitionName){
	  if (RCMHelper.isDebugEnabled()) {
		  RCMHelper.debug("Restart occurred for  "+ partitionName + "at time "+System.currentTimeMillis());
	  }
	  // putIfAbsent creates the queue only once per partition. Timestamps are appended in time
	  // order, so the oldest restart is always at the head.
	  partitionRestartMap.putIfAbsent(partitionName, new LinkedList<Long>());
	  Queue<Long> restartQueue = partitionRestartMap.get(partitionName);
	  restartQueue.offer(System.currentTimeMillis());
  }
  /**
   * Method to slide the restart queue of the particular partition to make the queue contain the restarts that have occurred
   * within MaxRestartAllowedInterval
   * @param partitionName name of the partition for which the restart queue has to be slided
   */
  public void slideRestartWindowToCurrentTime(String partitionName){
	  // The map holds no queue for a partition that has never been restarted, and then there is
	  // nothing to slide.
	  Queue<Long> restartQueue = partitionRestartMap.get(partitionName);
	  if(restartQueue == null){
		  return;
	  }
	  // The current time is read once, so every entry is measured against the same instant.
	  Long currentTime = System.currentTimeMillis();
	  Long restartTime;
	  long restartTimeDiff; 
	  Iterator<Long> restartIterator = restartQueue.iterator();
	  // Entries are removed from the head until the first one inside the interval is found. This
	  // relies on the queue being in time order. Example: interval 600000, now 1000000, entries
	  // 300000 and 500000. The first entry is 700000 old and is removed; the second is 500000 old,
	  // so the loop stops.
	  while(restartIterator.hasNext()){
		  restartTime = restartIterator.next();
		  restartTimeDiff = currentTime - restartTime;
		  // A restart exactly as old as the interval is kept.
		  if(restartTimeDiff <= RCMHelper.getMaxRestartAllowedInterval(partitionName)){
			  break;
		  }
		  else{
			  restartIterator.remove();
		  }
	  }
  }
  /**
   * Method to return the restart count for the particular partition 
   * @param partitionName
   * @return number of restart in memory
   */
  public long getRestartCountForPartition(String partitionName){
	  // An unknown partition counts 0 restarts, and no entry is added to the map.
	  Queue<Long> restartQueue = partitionRestartMap.getOrDefault(partitionName, new LinkedList<Long>());
	  return restartQueue.size();
  }
  /**
   * Method to reset the restart queue of the partition after removing the partition restart policy 
   * @param partitionName
   */
  public void resetRestartQueue(String partitionName){
	  partitionRestartMap.remove(partitionName);
  }
  
  /**
   * Method to return if a partition is being restarted from RCM
   * @param partitionName
   * @return true if the partition is restarted from RCM, false otherwise
   */
  public boolean isRestartedByRCMPolicy(String partitionName){
	  // An unknown partition is recorded as false first, so get() never returns null here.
	  isRestartedFromRCM.putIfAbsent(partitionName, Boolean.FALSE);
	  return isRestartedFromRCM.get(partitionName).booleanValue();
  }
  
  /**
   * Method to set the status of the partition if it is restarted from RCM
   * @param partitionName
   * @param status
   */
  public void setRestartedFromRCM(String partitionName, boolean status){
	  isRestartedFromRCM.put(partitionName,status);
  }
  
  /**
   * Method to perform the cleanups that has to be done when a partition stops. <br>
   * The high level items that are removed as part of this method are
   * <ul>
   * <li>Resource manager hierarchy from the partition.</li>
   * <li>Partition from the list of active partitions</li>
   * </ul>
   * 
   * @param partitionMBean
   *          partition which is stopped
   */
  protected void stopPartition(PartitionMBean partitionMBean) {
    // Only active partitions are cleaned, and the first step removes the partition from the active
    // set. A second stop for the same partition, such as from stop() after a single partition
    // stop, does nothing.
    if (isPartitionActive(partitionMBean.getName())) {
	  if (RCMHelper.isDebugEnabled()) {
	    RCMHelper.debug("@@ Resource Consumption Management Cleaning Partition " + partitionMBean.getName()
	        + "  @@");
	  }
	  removeFromActivePartitions(partitionMBean.getName());
	  removePartitionSlowDownState(partitionMBean.getName());
      if (partitionMBean.getResourceManager() != null) {
        unRegisterResourceManagerMBeanForPartition(partitionMBean.getResourceManager(),partitionMBean.getName());
        // Restart loop protection is reset to the defaults only for an inline resource manager,
        // not for a referenced one.
        if(partitionMBean.getResourceManager().getRestartLoopProtection() != null){
        	removeRestartLoopProtectionFromPartition(partitionMBean.getName());
        }
      }

      if (partitionMBean.getResourceManagerRef() != null) {
    	  unRegisterResourceManagerMBeanForPartition(partitionMBean.getResourceManagerRef(),partitionMBean.getName());
      }
      
      // Listeners for resource types with no JDK counterpart are removed when eager tracking is
      // on, either for this partition or globally.
      if(RCMHelper.isEagerTrackingOfResourcesEnabledForPartition(partitionMBean.getName())
    		  || RCMHelper.ENABLE_EAGER_RESOURCE_METER_REGISTRATION){
    	  removeRCMResourceContextListenerForNonJDKResource(partitionMBean.getName());
      }
      this.rcmRegistrationService.removeResourceConsumerOnPartitionStop(partitionMBean.getName());
      RCMRuntimeRegistrationService.getInstance().unregisterResourceManagerRuntime(partitionMBean.getName());
      // When the stop is part of a restart triggered by an RCM policy, the restart queue is kept
      // so restarts keep counting across the restart. Any other stop clears the queue.
      if(!isRestartedByRCMPolicy(partitionMBean.getName())){
    	  resetRestartQueue(partitionMBean.getName());
      }
	  if (RCMHelper.isDebugEnabled()) {
	    RCMHelper.debug("@@ Resource Consumption Management Cleaned Partition " + partitionMBean.getName()
	        + "  @@");
	  }
	  
    }
  }
  /**
   * Method to remove the RCM resource listeners of the partition for every resource
   * type that has no JDK resource manager counterpart.
   * @param partitionName
   */
  private void removeRCMResourceContextListenerForNonJDKResource(String partitionName){
	   // Only resource types that map to no JDK resource type get a listener removed here.
	   Set<RCMResourceType> supportedResourceTypes = RCMResourceType.getAllRCMResourceTypes();
	   for(RCMResourceType rcmResourceType : supportedResourceTypes){
	       ResourceType resourceType = ResourceTypeMapper.getJDKRMResourceType(rcmResourceType);
	       if(resourceType == null){ //in this case it is non jdk resource
		    	   RCMResourceContextManager rcmResourceContextManager = GlobalServiceLocator.getServiceLocator().getService(RCMResourceContextManager.class);
		    	   RCMResourceContext rcmResourceContext = rcmResourceContextManager.findOrCreateRCMResourceContext(partitionName);
		    	   // A new listener built from the same type and partition name is passed to
		    	   // removeListener. No reference to the one that was added is kept.
		    	   RCMResourceListener listener = new RCMResourceListenerImpl(rcmResourceType, partitionName);
		    	   rcmResourceContext.removeListener(rcmResourceType, listener);
	       }
	   }
  }

  /**
   * Stop resource consumption management framework and clean up all partitions.
   */
  public void stop() {
	if (RCMHelper.isDebugEnabled()) {
	  RCMHelper.debug("@@ Resource Consumption Management Stopping service  @@");
	}
		
	// If no "RCM" image source is registered, the exception is printed and logged, and stop goes
	// on to clean the partitions.
	try {
		ImageManager imageManager = GlobalServiceLocator.getServiceLocator().getService(ImageManager.class);
		imageManager.unregisterImageSource("RCM");
	} 
	catch (ImageSourceNotFoundException isnfe) {
		isnfe.printStackTrace();		
		if (RCMHelper.isDebugEnabled()) {
			RCMHelper.debug("ImageSource could not be unregistered: " + isnfe.getMessage());
		}	
	}
		
    // Every configured partition is visited, and stopPartition skips the ones that are not active.
    // The registration service is wiped only after each partition is cleaned.
    PartitionMBean partitionMBeans[] = ManagementService.getRuntimeAccess(kernelId).getDomain().getPartitions();
    for (PartitionMBean partitionMBean : partitionMBeans) {
      stopPartition(partitionMBean);
    }
    this.rcmRegistrationService.cleanAllReferences();
    if (RCMHelper.isDebugEnabled()) {
      RCMHelper.debug("@@ Resource Consumption Management Stopping service Completed @@");
    }
  }

  /**
   * Halt resource consumption management framework.
   */
  public void halt() {
    if (RCMHelper.isDebugEnabled()) {
      RCMHelper.debug("@@ Resource Consumption Management Halting service  @@");
    }
    // Halt does exactly the same cleanup as stop.
    stop();
    if (RCMHelper.isDebugEnabled()) {
      RCMHelper.debug("@@ Resource Consumption Management Halting service Completed @@");
    }
  }

  /**
   * Reinitializes the JDK RM resource context of the partition.
   * 
   * @param partitionName
   *          partition being added
   */
  protected void reInitializeJDKRMResourceContext(String partitionName){
    ResourceContextManager resCtxtMgr = ResourceContextManager.getInstance();
    resCtxtMgr.initializeJDKRMResourceContext(partitionName, RCMHelper.isEagerTrackingOfResourcesEnabledForPartition(partitionName), false, true);
  }

  /**
   * Method to delete the object that was responsible for accumulation of 
   * resource consumption of partition.
   * @param partitionName partition whose accumulator has to be deleted.
   */
  protected void deleteAllJDKRMResourceMeter(String partitionName) {
    ResourceContextManager resCtxtMgr = ResourceContextManager.getInstance();
    resCtxtMgr.deleteAllJDKRMResourceMeter(partitionName);
  }
  /**
   * Method to delete the object that was responsible for accumulation of 
   * resource consumption of partition specific to one resource. This method is used in the context
   * where resource consumption of only one resource has to be reset. 
   * @param partitionName partition whose accumulator has to be deleted.
   */
  protected void deleteJDKRMResourceMeter(ResourceType resourceType, String partitionName) {
	    ResourceContextManager resCtxtMgr = ResourceContextManager.getInstance();
	    resCtxtMgr.deleteJDKRMResourceMeter(partitionName, resourceType);
  }
  
  /**
   * 
   * @return descriptor listener.
   */
  private DescriptorUpdateListener createDomainDescriptorUpdateListenerAtDomain() {
    return new RCMUpdateListener();
  }

  /**
   * 
   * @param event
   *          event generated by resource manager
   * @return true if resource manager change is at partition level false
   *         otherwise.
   * @throws RuntimeException
   *           when proposed bean is not resource manager and is unknown.
   */
  protected boolean isResourceManagerEventAtPartitionLevel(BeanUpdateEvent event) {
    // A resource manager under the domain's resource management is not handled at partition level.
    // A partition parent returns true, and any other parent throws a RuntimeException to the
    // listener.
    if (event.getProposedBean() instanceof ResourceManagementMBean) {
      if (RCMHelper.isDebugEnabled()) {
        RCMHelper.debug("ResourceManager event generated for resource manager at resource management level. Ignore it.");
      }
      return false;
    }
    if (event.getProposedBean() instanceof PartitionMBean) {
      if (RCMHelper.isDebugEnabled()) {
        RCMHelper.debug("ResourceManager event generated for resource manager at partition level. Handle it.");
      }
      return true;
    }
    throw new RuntimeException("Unknown proposed bean for this event: " + event.getProposedBean());
  }

  /**
   * For the resource manager which is changed, return the partitions that are
   * related to the resource manager which is currently active.
   * 
   * @param resourceManagerMBean
   *          resource manager mbean which is changed
   * @return active partitions affected
   */
  protected List<PartitionMBean> getAffectedPartitions(ResourceManagerMBean resourceManagerMBean) {
    List<PartitionMBean> affectedPartitions = new LinkedList<>();
    String resourceManagerName = resourceManagerMBean.getName();
    PartitionMBean partitionMBeans[] = ManagementService.getRuntimeAccess(kernelId).getDomain().getPartitions();
    for (PartitionMBean partitionMBean : partitionMBeans) {
      // The referenced resource manager is checked before the inline one, and the else-if adds
      // each partition at most once even if both match.
      if (partitionMBean.getResourceManagerRef() != null
          && partitionMBean.getResourceManagerRef().getName().equals(resourceManagerName)) {
        // A matching partition that is not active is left out of the result.
        if (isPartitionActive(partitionMBean.getName())) {
          affectedPartitions.add(partitionMBean);
        }
      }
      else if (partitionMBean.getResourceManager() != null
          && partitionMBean.getResourceManager().getName().equals(resourceManagerName)) {
        if (isPartitionActive(partitionMBean.getName())) {
          affectedPartitions.add(partitionMBean);
        }
      }
    }
    return affectedPartitions;
  }

  /**
   * For domain consider the information that are available at the time of domain
   * start up only.
   * 
   * @return list of resource managers
   */
  protected ResourceManagerMBean[] getAllResourceManagers() {
    return ManagementService.getRuntimeAccess(kernelId).getDomain().getResourceManagement().getResourceManagers();
  }

  /**
   * For domain consider the information that are available at the time of domain
   * start up only.
   * 
   * @return list of partitions
   */
  protected PartitionMBean[] getAllPartitions() {
    return ManagementService.getRuntimeAccess(kernelId).getDomain().getPartitions();
  }
}
