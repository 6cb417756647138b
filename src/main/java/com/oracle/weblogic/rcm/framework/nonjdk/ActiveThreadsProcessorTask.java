/*
 * Counts the threads bound to a partition's JDK resource context that ThreadAccountingManager
 * classes as application threads, and reports the change in that count to the partition's resource
 * domain. The constructor points the shared wrapper at the partition context and the
 * THREAD_CREATED type. On each timer tick, 10000 ms apart after a 10000 ms delay, the count is
 * compared with the wrapper's recorded usage, and only the difference goes to
 * ResourceContextManager.doRcmConsume.
 */
package com.oracle.weblogic.rcm.framework.nonjdk;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.framework.base.ActiveThreadsResourceAttributes;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceContextManager;
import com.oracle.weblogic.rcm.framework.jdkinteg.ThreadAccountingManager;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.util.Iterator;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceType;

import weblogic.timers.Timer;

public class ActiveThreadsProcessorTask extends NonJDKResourceProcessorTask {

  private ResourceContext partitionContext;
  private String partitionName;
  private ResourceDomainWrapper resourceDomainWrapper;

  private static final long DELAY = 10000L;
  private static final long PERIOD = 10000L;

  public ActiveThreadsProcessorTask(String partitionName, ResourceDomainWrapper resourceDomainWrapper) {
    this.partitionName = partitionName;
    this.resourceDomainWrapper = resourceDomainWrapper;

    // The returned instance is not kept, and the context lookup that follows is a static call.
    ResourceContextManager.getInstance();
    partitionContext = ResourceContextManager.getJDKRMResourceContext(partitionName);
    // This changes the caller's wrapper, so later consume calls made through it resolve to this
    // partition's context and the THREAD_CREATED type.
    resourceDomainWrapper.setJDKResourceContext(partitionContext);
    resourceDomainWrapper.setJDKResourceType(ResourceType.THREAD_CREATED);
  }

  @Override
  public ResourceDomainWrapper getResourceDomainWrapper() {
    return resourceDomainWrapper;
  }

  @Override
  public String getResourceAttributeClassName() {
    return ActiveThreadsResourceAttributes.class.getName();
  }

  @Override
  public long getDelay() {
    return DELAY;
  }

  @Override
  public long getPeriod() {
    return PERIOD;
  }

  @Override
  public void timerExpired(Timer timer) {
    try {
      boolean isDebugEnabled = RCMHelper.isDebugEnabled();

      int applicationThreadsCount = 0;

      // Only threads bound to this partition's context are examined, and each one is counted only
      // if it is an application thread.
      Iterator<Thread> iterator = partitionContext.boundThreads().iterator();
      while (iterator.hasNext()) {
        Thread thread = iterator.next();
        if (ThreadAccountingManager.getInstance().isApplicationThread(thread)) {
          applicationThreadsCount++;
          if (isDebugEnabled) {
            debug(partitionName, "application thread, thread-name : " + thread.getName() + ", thread-id : " + thread.getId());
          }
        }
      }

      if (isDebugEnabled) {
        debug(partitionName, "active-application-threads-count " + applicationThreadsCount);
      }

      // delta change
      long currentConsumption = applicationThreadsCount - (resourceDomainWrapper.getUsage());

      // The consume call gets the current usage plus a delta rather than the absolute count. With
      // usage 5 and 8 application threads found, currentConsumption is 3. With 2 found, it is -3.
      ResourceContextManager.doRcmConsume(partitionName, resourceDomainWrapper,
        true, RCMResourceType.THREAD_CREATED, null, resourceDomainWrapper.getUsage(), currentConsumption, null);
    }
    catch(Exception re) {
      // An exception is printed and not rethrown, so it never leaves timerExpired.
      re.printStackTrace();
    }
  }
}
