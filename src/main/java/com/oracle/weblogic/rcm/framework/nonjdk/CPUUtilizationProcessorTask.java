/*
 * Estimates a partition's share of CPU and reports it as CPU_UTILIZATION consumption every 10000
 * ms. Each tick reads the cumulative THREAD_CPU meters of the partition context and the totals
 * context, and keeps the previous readings so it can turn them into deltas. The partition delta,
 * as a percentage of the totals delta, is scaled by a load factor derived from the operating
 * system bean's process and system CPU load, then rounded up. The difference from the wrapper's
 * recorded usage goes to doRcmConsume. The two load histories and the per-context percentages feed
 * only debug output.
 */
package com.oracle.weblogic.rcm.framework.nonjdk;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.base.ThreadCPUResourceAttributes;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceContextManager;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.security.AccessController;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceMeter;
import jdk.management.resource.ResourceType;

import weblogic.management.provider.ManagementService;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.timers.Timer;

public class CPUUtilizationProcessorTask extends NonJDKResourceProcessorTask {

  private String partitionName;
  private ResourceDomainWrapper resourceDomainWrapper;

  private static final long DELAY = 10000L;
  private static final long PERIOD = 10000L;

  /**
   * Both start at zero, so the deltas on the first tick equal the full meter readings.
   */
  private long previousCpuUsage;
  private long previousTotalsUsage;
  private DecimalFormat decimalFormat = new DecimalFormat ("###,###.###");
  /**
   * This is the base for the elapsed-milliseconds figure written into every debug line. The
   * constructor resets it.
   */
  public long START_TIME = -1L;
  /**
   * These hold the last 10 load samples, keyed by the current time in milliseconds. Two samples
   * taken in the same millisecond share one entry.
   */
  private Map<Long, Double> processCpuLoadHistory = new FixedSizeMap<Long, Double>(10);
  private Map<Long, Double> systemCpuLoadHistory = new FixedSizeMap<Long, Double>(10);
  private OperatingSystemMXBean osBean;

  private ResourceContext partitionContext;
  private ResourceContext totalsContext;

  /**
   * The kernel identity is fetched once per class, inside doPrivileged. It is needed to reach the
   * server runtime MBean.
   */
  private static final AuthenticatedSubject kernelId = (AuthenticatedSubject) AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());
  private ServerRuntimeMBean serverRuntimeMBean;

  public CPUUtilizationProcessorTask(String partitionName, ResourceDomainWrapper resourceDomainWrapper) {
    this.partitionName = partitionName;
    this.resourceDomainWrapper = resourceDomainWrapper;
    // If the platform bean is not the com.sun.management variant, this throws a RuntimeException
    // and construction fails.
    osBean = getOperatingSystemMXBean();
    START_TIME = System.currentTimeMillis();

    ResourceContextManager resCtxMgr = ResourceContextManager.getInstance();
    partitionContext = ResourceContextManager.getJDKRMResourceContext(partitionName);
    totalsContext = resCtxMgr.getTotalsJDKRMResourceContext();
    serverRuntimeMBean = ManagementService.getRuntimeAccess(kernelId).getServerRuntime();
  }

  @Override
  public ResourceDomainWrapper getResourceDomainWrapper() {
    return resourceDomainWrapper;
  }

  @Override
  public String getResourceAttributeClassName()
  {
    return ThreadCPUResourceAttributes.class.getName();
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
      // get current usage for the required context
      long currentCpuUsage = partitionContext.getMeter(ResourceType.THREAD_CPU).getValue();
      // The meter is cumulative, so subtracting the last reading gives the CPU used since the
      // previous tick.
      long actualUsage = currentCpuUsage - previousCpuUsage;  // delta
      previousCpuUsage = currentCpuUsage;

      // what is the actual used cpu total ?
      long currentTotalsUsage = totalsContext.getMeter(ResourceType.THREAD_CPU).getValue();
      long actualTotalsUsage = currentTotalsUsage - previousTotalsUsage;  // delta
      previousTotalsUsage = currentTotalsUsage;

      // what is the utilization percent of this context ?
      double utilizationPercentage = ((double) actualUsage / actualTotalsUsage) * 100.0;

      // what is JVM Load factor ?
      double processLoad = getJVMLoad();
      // Both loads are percentages, 0 to 100, with the process load rescaled by MAX_AVAILABLE_CPU
      // in getJVMLoad.
      double systemLoad = getSystemLoad();

      long time = System.currentTimeMillis();
      // Insertion order doubles as time order, which is what gives the newest sample the largest
      // weight in computeWeightedAverage.
      processCpuLoadHistory.put(time, processLoad);
      systemCpuLoadHistory.put(time, systemLoad);

      // what is the relative JVM CPU load factor ?
      double relativeLoadFactor = getRelativeLoadFactor(processLoad, systemLoad);

      // Example: a partition delta of 200 out of a totals delta of 800 is 25 percent. With a load
      // factor of 0.5 this gives 12.5, and ceil raises it to 13.
      double overallUtilization = getOverallUtilization(utilizationPercentage, relativeLoadFactor);
      overallUtilization = Math.ceil(overallUtilization);

      // The debug block has its own catch, so a failure while logging does not skip the consume
      // call below.
      if(RCMHelper.isDebugEnabled()) {
        try {
          debug("utilization-percentage", decimalFormat.format(utilizationPercentage));

          printAllUtilizationPercentages();

          debug("actual-usage", decimalFormat.format(actualUsage));
          debug("actual-totals-usage", decimalFormat.format(actualTotalsUsage));
          debug("process-load", decimalFormat.format(computeWeightedAverage(processCpuLoadHistory.values())));
          debug("system-load", decimalFormat.format(computeWeightedAverage(systemCpuLoadHistory.values())));
          debug("overall-utilization", decimalFormat.format(overallUtilization));
        }
        catch (Exception re) {
          re.printStackTrace();
        }
      }

      // make sure resource domain wrapper points to the right resource context
      resourceDomainWrapper.setJDKResourceContext(partitionContext);
      // The wrapper is repointed on every tick, just before the delta below reads its usage and
      // doRcmConsume receives it.
      resourceDomainWrapper.setJDKResourceId(null);
      resourceDomainWrapper.setJDKResourceType(ResourceType.THREAD_CPU);

      // delta change
      long amount = Math.round(overallUtilization) - resourceDomainWrapper.getUsage();
      // Example: an overall utilization of 13 against a recorded usage of 10 requests 3. A value
      // of 7 would request -3.
      if(RCMHelper.isDebugEnabled()) {
        debug("rd-consumption-request-amount", Long.toString(amount));
        debug("rd-current-consumption", Long.toString(resourceDomainWrapper.getUsage()));
      }

      ResourceContextManager.doRcmConsume(partitionName, resourceDomainWrapper,
        true, RCMResourceType.CPU_UTILIZATION, null, resourceDomainWrapper.getUsage(), amount, null);
    }
    catch(Exception re) {
      re.printStackTrace();
    }
  }

  /**
   * Logs each non-totals context's cumulative THREAD_CPU meter as a percentage of the totals
   * meter, followed by the sum and the remainder up to 100. These are lifetime figures, not tick
   * deltas. The totals context is fetched again here rather than taken from the field.
   */
  private void printAllUtilizationPercentages() {
    ResourceContextManager resCtxMgr = ResourceContextManager.getInstance();
    ResourceContext totalsContext = resCtxMgr.getTotalsJDKRMResourceContext();
    long totalsCurrentUsage = totalsContext.getMeter(ResourceType.THREAD_CPU).getValue();
    // The totals context is excluded by name, and contexts without a THREAD_CPU meter are skipped,
    // because meter would be null for them.
    double sumOfAllMeteredContexts = resCtxMgr.contexts()
      .filter(context -> !context.getName().equals(totalsContext.getName()))
      .filter(context -> context.getMeter(ResourceType.THREAD_CPU) != null)
      .mapToDouble(context -> {
        ResourceMeter meter = context.getMeter(ResourceType.THREAD_CPU);
        double utilizationPercentage = ((double) meter.getValue() / totalsCurrentUsage) * 100.0;
        if(RCMHelper.isDebugEnabled()) {
          debug("utilization-percentage-of-context [" + context.getName() + "]", decimalFormat.format(utilizationPercentage));
        }
        return utilizationPercentage;
      })
      .sum();

    if(RCMHelper.isDebugEnabled()) {
      debug("sum-of-all-contexts", decimalFormat.format(sumOfAllMeteredContexts));
      debug("unmetered-context-value", decimalFormat.format(100.0 - sumOfAllMeteredContexts));
    }

  }

  private double getJVMLoad() {
    // getProcessCpuLoad is a fraction from 0 to 1, and it is divided by the allowed share. For
    // example, if MAX_AVAILABLE_CPU were 50, a load of 0.3 gives 0.3 / 0.5 * 100 = 60.
    double maximumAvailableCPU = (RCMHelper.MAX_AVAILABLE_CPU / 100.0);
    return (osBean.getProcessCpuLoad() / maximumAvailableCPU) * 100.0;
  }

  private OperatingSystemMXBean getOperatingSystemMXBean() {
    java.lang.management.OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
    if (osBean instanceof OperatingSystemMXBean) {
      OperatingSystemMXBean internalBean = (OperatingSystemMXBean) osBean;
      // This also sets the field, and the constructor then assigns the same bean again from the
      // return value.
      this.osBean = internalBean;
      return internalBean;
    }
    else
      throw new RuntimeException("OperatingSystemMXBean does not support determining SystemLoad or ProcessCPULoad in this environment");
  }

  private double getSystemLoad() {
    // The system-wide fraction from 0 to 1 is turned into a percentage so it can be compared with
    // SYSTEM_CPU_CONTENTION_THRESHOLD.
    return osBean.getSystemCpuLoad() * 100.0;
  }

  private double getRelativeLoadFactor(double processCpuLoadFactor, double systemCpuLoadFactor) {

    // With more than one partition runtime, the factor saturates at 1.0 if either load passes its
    // threshold. Otherwise only the process threshold is checked. Below saturation the factor is
    // proportional: if the process threshold were 60, a process load of 30 would give 0.5.
    if (serverRuntimeMBean.getPartitionRuntimes()!= null && serverRuntimeMBean.getPartitionRuntimes().length >1){
      if (processCpuLoadFactor > RCMHelper.PROCESS_CPU_CONTENTION_THRESHOLD) {
        return 1.0;
      }
      if ( systemCpuLoadFactor > RCMHelper.SYSTEM_CPU_CONTENTION_THRESHOLD) {
        return 1.0;
      }
    }else if (processCpuLoadFactor > RCMHelper.PROCESS_CPU_CONTENTION_THRESHOLD) {
      return 1.0;
    }
    return (processCpuLoadFactor / RCMHelper.PROCESS_CPU_CONTENTION_THRESHOLD);
  }

  private double getOverallUtilization(double utilization, double loadFactor) {
    return utilization * loadFactor;
  }

  @Override
  protected void debug(String header, String message) {
    // Each message is prefixed with the partition name, the header and the milliseconds elapsed
    // since START_TIME.
    super.debug(partitionName, partitionName + " " + header + " " + (System.currentTimeMillis() - START_TIME) + " " + message);
  }

  /**
   * Weights grow linearly in iteration order: 0.1, 0.2, 0.3 and so on. For values 10, 20 and 30,
   * this gives (1 + 4 + 9) / 0.6 = 23.33. An empty collection returns 0.
   */
  private static double computeWeightedAverage(Collection<Double> collection) {
    Double weightedAverage = 0.0d;
    Double weightage = 0.1d;
    Double totalWeightedValue = 0.0d;

    Double[] dataArray = collection.toArray(new Double[collection.size()]);
    List<Double> weights = IntStream.range(0, collection.size()).mapToObj(i -> weightage * (i + 1))
                             .collect(Collectors.toList());

    double totalWeight = weights.stream()
                                .mapToDouble(i -> i)
                                .sum();
    totalWeightedValue = IntStream.range(0, collection.size()).mapToDouble(i -> (weights.get(i) * dataArray[i]))
                                                      .sum();
    if(collection.size() > 0) {
      weightedAverage = totalWeightedValue/totalWeight;
    }
    return weightedAverage;
  }

  /**
   * An insertion-ordered map that drops its oldest entry after a put once size exceeds maxEntries.
   * The default is 10.
   */
  class FixedSizeMap<K,V> extends LinkedHashMap<K,V>{
    private long maxEntries = 10;

    public FixedSizeMap() {
    }

    public FixedSizeMap(long maxEntries) {
      this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
      // Putting an existing key again does not move it in insertion order, because LinkedHashMap
      // defaults to insertion order rather than access order.
      return size() > maxEntries;
    }
  }
}
