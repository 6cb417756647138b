/*
 * A singleton that schedules and cancels one repeating timer per non-JDK resource domain, grouped
 * by partition name. initialize creates the timer manager lazily, asks ResourceDomainManager for
 * the partition's non-JDK domains and schedules a task for each one. When system accounting is
 * enabled, every domain whose name does not end in "-system" also gets a task for its "-system"
 * counterpart, filed under the partition's system context name. Timers live in a static map from
 * partition name to list, and removal, cleanup and tearDown all go through that map to cancel
 * them. addNonJDKResourceTask does nothing until initialization has created the timer manager.
 */
package com.oracle.weblogic.rcm.framework.nonjdk;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.ResourceDomainWrapperFactory;
import com.oracle.weblogic.rcm.framework.base.ActiveThreadsResourceAttributes;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.base.RCMResourceAttributes;
import com.oracle.weblogic.rcm.framework.base.ThreadCPUResourceAttributes;
import com.oracle.weblogic.rcm.framework.constant.ResourceHelper;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceDomainManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import weblogic.timers.Timer;
import weblogic.timers.TimerManager;

public class NonJDKResourceManager {

  private static final NonJDKResourceManager INSTANCE = new NonJDKResourceManager();
  private TimerManager timerManager;
  /**
   * This map is static, so every partition's timers share it. Each list is a plain ArrayList.
   */
  private static ConcurrentMap<String, List<Timer>> fTimerTaskForPartitions =
    new ConcurrentHashMap<String, List<Timer>>();

  private NonJDKResourceManager() {
  }

  public static NonJDKResourceManager getInstance(){
    return INSTANCE;
  }

  public void initializeNonJDKResources(String partitionName) {
    initialize(partitionName);
    // With system accounting on, the partition's system context is initialized as its own
    // partition name.
    if (RCMHelper.SYSTEM_ACCOUNTING_ENABLED) {
      initialize(RCMHelper.getPartitionSystemContextName(partitionName));
    }
  }

  /**
   * Get all non-JDKResources configured for the specified partition
   * and setup appropriate timer.
   * @param partitionName
   */
  private void initialize(String partitionName) {
    boolean isDebugEnabled = RCMHelper.isDebugEnabled();
    if (isDebugEnabled) {
      debug(partitionName, "Initializing Non JDK Resources...");
    }

    // The timer manager is created on the first initialize and kept until tearDown sets it back to
    // null.
    if (timerManager == null) {
      timerManager = ResourceHelper.getTimerManager("NonJDKResourceManager-TimerManager", null, null);
    }

    Map<String, ResourceDomainWrapper> resourceDomainsForNonJDKResource =
      ResourceDomainManager.getInstance().getAllResourceDomainsForNonJDKResource(partitionName);
    // A null map means nothing is scheduled. Unlike addNonJDKResourceTask, this path does not
    // check representsTimerTask.
    if (resourceDomainsForNonJDKResource != null) {
      for (Map.Entry<String, ResourceDomainWrapper> resourceDomainEntry : resourceDomainsForNonJDKResource.entrySet()) {
        addTask(partitionName, resourceDomainEntry.getValue());
      }
    }

    if (isDebugEnabled) {
      debug(partitionName, "[DONE] Initializing Non JDK Resources.");
    }
  }

  /**
   * In case timer based non-JDK resources are configured dynamically
   * @param resourceDomainWrapper
   */
  public void addNonJDKResourceTask(String partitionName, ResourceDomainWrapper resourceDomainWrapper) {
    // Before initialize, or after tearDown, dynamically added resources are ignored.
    if (timerManager == null) {
      return;
    }
    if (((RCMResourceAttributes) resourceDomainWrapper.getResourceAttributes()).representsTimerTask()) {
      addTask(partitionName, resourceDomainWrapper);
    }
  }

  private List<Timer> getNonJDKResourceProcessorTasks(String partitionName) {
    List<Timer> nonJDKResourceProcessorTasks = fTimerTaskForPartitions.get(partitionName);
    // On first use for a partition, an empty list is created and registered so later scheduling
    // can append to it.
    if (nonJDKResourceProcessorTasks == null) {
      nonJDKResourceProcessorTasks = new ArrayList<Timer>();
      fTimerTaskForPartitions.put(partitionName, nonJDKResourceProcessorTasks);
    }
    return nonJDKResourceProcessorTasks;
  }

  private void addTask(String partitionName, ResourceDomainWrapper resourceDomainWrapper) {
    addProcessorTask(partitionName, resourceDomainWrapper);
    boolean supportSystemContext = RCMHelper.SYSTEM_ACCOUNTING_ENABLED;
    // Example: domain "cpu" in partition p1 also schedules "cpu-system" under p1's system context
    // name. A domain already ending in "-system" does not add another counterpart.
    if (supportSystemContext && !resourceDomainWrapper.getName().endsWith("-system")) {
      ResourceDomainWrapper systemDomain =
        ResourceDomainWrapperFactory.lookup(resourceDomainWrapper.getName() + "-system");
      String systemPartitionName = RCMHelper.getPartitionSystemContextName(partitionName);
      addProcessorTask(systemPartitionName, systemDomain);
    }
  }

  private void addProcessorTask(String partitionName, ResourceDomainWrapper resourceDomainWrapper) {
    // The task class is chosen from the wrapper's attribute class. An unknown class throws before
    // anything is scheduled or recorded.
    NonJDKResourceProcessorTask task =
      getProcessorTaskInstance(partitionName, resourceDomainWrapper.getResourceAttributes().getClass().getName(), resourceDomainWrapper);

    if(RCMHelper.isDebugEnabled()) {
      debug(partitionName, "scheduling task for resource [" + resourceDomainWrapper.getName() + "], partition [" + partitionName + "] : "
        + resourceDomainWrapper.getResourceAttributes().getClass().getName());
    }

    List<Timer> nonJDKResourceProcessorTasks = getNonJDKResourceProcessorTasks(partitionName);
    // The first run comes after getDelay, then it repeats every getPeriod. The returned Timer is
    // kept so it can be cancelled later.
    Timer timer = timerManager.schedule(task, task.getDelay(), task.getPeriod());
    nonJDKResourceProcessorTasks.add(timer);
  }

  public void removeNonJDKResourceTask(String partitionName, ResourceDomainWrapper resourceDomainWrapper){
    removeProcessorTask(partitionName, resourceDomainWrapper);
    boolean supportSystemContext = RCMHelper.SYSTEM_ACCOUNTING_ENABLED;
    if (supportSystemContext && !resourceDomainWrapper.getName().endsWith("-system")) {
      ResourceDomainWrapper systemDomain =
        ResourceDomainWrapperFactory.lookup(resourceDomainWrapper.getName() + "-system");
      String systemPartitionName = RCMHelper.getPartitionSystemContextName(partitionName);
      removeProcessorTask(systemPartitionName, systemDomain);
    }
  }

  private void removeProcessorTask(String partitionName, ResourceDomainWrapper resourceDomainWrapper){
    // Timers are matched by attribute class name, and only the first match is cancelled. If none
    // matches, remove(null) leaves the list unchanged.
    if (((RCMResourceAttributes)resourceDomainWrapper.getResourceAttributes()).representsTimerTask()) {
      List<Timer> nonJDKResourceProcessorTasks = fTimerTaskForPartitions.get(partitionName);
      if (nonJDKResourceProcessorTasks != null) {
        Timer canceledTimer = null;
        for (Timer timer : nonJDKResourceProcessorTasks) {
          if (((NonJDKResourceProcessorTask)timer.getListener()).getResourceAttributeClassName().
            equals(resourceDomainWrapper.getResourceAttributes().getClass().getName())) {
            timer.cancel();
            canceledTimer = timer;
            break;
          }
        }
        nonJDKResourceProcessorTasks.remove(canceledTimer);
      }
    }
  }

  public NonJDKResourceProcessorTask getProcessorTaskInstance(String partitionName,
                                                              String resourceAttributeClassName,
                                                              ResourceDomainWrapper resourceDomainWrapper) {
    // Only these two attribute classes have a processor task, and any other class reaches the
    // RuntimeException.
    if (ThreadCPUResourceAttributes.class.getName().equals(resourceAttributeClassName)) {
      return new CPUUtilizationProcessorTask(partitionName, resourceDomainWrapper);
    } else if (ActiveThreadsResourceAttributes.class.getName().equals(resourceAttributeClassName)) {
      return new ActiveThreadsProcessorTask(partitionName, resourceDomainWrapper);
    }
    throw new RuntimeException("No NonJDKResourceProcessorTask available for : " + resourceAttributeClassName);
  }

  public static void cleanupNonJDKResources(String partitionName) {
    cleanup(partitionName);
    if (RCMHelper.SYSTEM_ACCOUNTING_ENABLED) {
      cleanup(RCMHelper.getPartitionSystemContextName(partitionName));
    }
  }

  /**
   * Cancels every timer of the partition and drops its map entry, so later additions start a fresh
   * list.
   */
  private static void cleanup(String partitionName) {
    List<Timer> nonJDKResourceProcessorTasks = fTimerTaskForPartitions.get(partitionName);
    if (nonJDKResourceProcessorTasks != null) {
      for (Timer timer : nonJDKResourceProcessorTasks) {
        timer.cancel();
      }
    }
    fTimerTaskForPartitions.remove(partitionName);
  }

  public void tearDown() {
    if (timerManager != null) {
      // ConcurrentHashMap's key iterator tolerates the removals that cleanup makes. A
      // system-context key cleaned through its parent partition and then reached again finds no
      // list.
      for (String partitionName : fTimerTaskForPartitions.keySet()) {
        cleanupNonJDKResources(partitionName);
      }
      timerManager.stop();
      timerManager = null; // a stopped TimerManager schedules nothing: RCM started again makes a new one
      if(RCMHelper.isDebugEnabled()) {
        RCMHelper.debug("[NonJDKResourceManager] : canceled timerManager");
      }
    }
  }

  private static void debug(String partitionName, String message) {
    // Messages are tagged with the manager name and the partition, separately from the task
    // classes' own prefix.
    RCMHelper.debug("[NonJDKResourceManager]::" + "[PartitionName = " + partitionName + "]::" + message);
  }

}
