/*
 * Runs the resource-management lifecycle: start() creates the resource context for the current
 * invocation's partition, binds the calling thread to the global context, registers an
 * invocation-context listener and starts meter polling, and stop() undoes these steps in roughly
 * reverse order. partitionStart and partitionStop set up and tear down one partition's contexts,
 * listeners and non-JDK resources under a per-partition lock and flags, kept in a map keyed by
 * partition name. The inner listener reads those flags on every invocation-context push and pop.
 * It keeps a per-thread stack of resource contexts, so it rebinds the thread only when the
 * effective context actually changes.
 */
package com.oracle.weblogic.rcm.framework.core;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.framework.RCMLogger;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.constant.ResourceHelper;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceContextManager;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceDomainManager;
import com.oracle.weblogic.rcm.framework.jdkinteg.ThreadAccountingManager;
import com.oracle.weblogic.rcm.framework.jdkinteg.ThreadContextBindingManager;
import com.oracle.weblogic.rcm.framework.nonjdk.NonJDKResourceManager;

import java.security.AccessController;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceContextFactory;

import weblogic.invocation.ComponentInvocationContext;
import weblogic.invocation.ComponentInvocationContextChangeListener;
import weblogic.invocation.ComponentInvocationContextManager;
import weblogic.kernel.AuditableThreadLocal;
import weblogic.kernel.AuditableThreadLocalFactory;
import weblogic.kernel.KernelStatus;
import weblogic.kernel.ThreadLocalInitialValue;
import weblogic.logging.Loggable;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.PartitionMBean;
import weblogic.management.provider.ManagementService;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.server.GlobalServiceLocator;
import weblogic.timers.Timer;
import weblogic.timers.TimerListener;
import weblogic.timers.TimerManager;
import weblogic.work.ExecuteThread;
import weblogic.work.SelfTuningWorkManagerImpl;

/**
 * Service class to manage lifecycle events for Resource Management
 *
 */
public class RCMInitializationService {

    /**
     * Single shared instance; the private constructor keeps other classes from creating more.
     */
    private static final RCMInitializationService INSTANCE = new RCMInitializationService();
    /**
     * Kernel identity used by partitionStart and partitionStop to get runtime access to the domain
     * configuration.
     */
    private static AuthenticatedSubject kernelId = (AuthenticatedSubject) AccessController.doPrivileged(
            PrivilegedActions.getKernelIdentityAction());

    //Locks and state flags for all partitions, keyed by partition name
    private Map<String, PartitionLocknFlag> allPartitionLocks = new HashMap<String, PartitionLocknFlag>();

    /**
     * WebLogic timer that takes over meter polling once the kernel is initialized;
     * stopPollingMeters cancels it.
     */
    private static Timer timer;
    /**
     * JDK timer that polls meters before the kernel is initialized; switchToWebLogicTimer sets it
     * back to null after the handover.
     */
    private static java.util.Timer jdkTimer;
    //the listener that start() adds to the ComponentInvocationContextManager and stop() removes
    private ComponentInvocationContextChangeListener cicChangeListener;

    /**
     * Per-thread stack of the resource contexts pushed by shouldBind, so that a pop can compare
     * against the context of the enclosing invocation. Each thread starts with its own empty
     * ArrayDeque.
     */
    private static final AuditableThreadLocal LOCAL_RESOURCE_CONTEXT_STACK = AuditableThreadLocalFactory
            .createThreadLocal(new ThreadLocalInitialValue(false) {
                protected Object initialValue() {
                    return new ArrayDeque<ResourceContext>();
                }

                @Override
                protected Object resetValue(Object currentValue) {
                    ArrayDeque<ResourceContext> resourceContexts = (ArrayDeque) currentValue;
                    if (resourceContexts.size() > 0) {
                    }
                    return super.resetValue(currentValue);
                }
            });

    public static RCMInitializationService getInstance() {
        return INSTANCE;
    }

    private RCMInitializationService() {

    }


    /**
     * Creates the resource context for the partition of the current invocation context before
     * binding this thread to the global context. The listener is registered afterwards, so only
     * invocation-context switches from that point on trigger rebinding.
     */
    public void start() {
        if (RCMHelper.isDebugEnabled()) {
            debug("[RCMInitializationService] : Starting Service");
        }
        ComponentInvocationContextManager cicMgr = ComponentInvocationContextManager.getInstance();
        ComponentInvocationContext cic = cicMgr.getCurrentComponentInvocationContext();

        ResourceContextManager resCtxtMgr = ResourceContextManager.getInstance();
        resCtxtMgr.initializeJDKRMResourceContext(cic.getPartitionName(),
                RCMHelper.ENABLE_EAGER_RESOURCE_METER_REGISTRATION, cic.isGlobalRuntime(), false);

        ThreadAccountingManager.getInstance().initialize();

        //Bind the global resource-context to the ADMIN Main thread.
        //subsequent calls to get resource-context should return this as current-resource-context
        ThreadContextBindingManager.bindThreadTo(resCtxtMgr.getGlobalJDKRMResourceContext());


        //Registers the ResourceContextBindingListener on WebLogic ComponentInvocationContextManager,
        //to track CIC switches
        cicChangeListener =
                new RCMComponentInvocationContextChangeListener();
        // From here on, every invocation-context push and pop on any thread reaches
        // componentInvocationContextChanged.
        cicMgr.addInvocationContextChangeListener(cicChangeListener);

        startPollingMeters();
    }

    /**
     * Does nothing unless system accounting is enabled. The polling interval is given in seconds,
     * so 5 becomes 5000 ms. A daemon JDK timer runs first, with no initial delay, because each
     * tick has to check whether the kernel is ready.
     */
    private static void startPollingMeters() {

        if (RCMHelper.SYSTEM_ACCOUNTING_ENABLED) {

            //get polling interval
            final int pollingIntervalInMillis = RCMHelper.SYSTEM_ACCOUNTING_POLLING_INTERVAL * 1000;
            Loggable l = RCMLogger.logSystemAccountingTurnedOnLoggable();
            l.log();

            final TimerListener timerListener = new TimerListener() {
                public void timerExpired(Timer timer) {
                    printResourceMeterMetrics();
                }
            };

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Until the kernel reports initialized, the JDK task logs the meters itself.
                    // On the first tick after that, it schedules the WebLogic timer and cancels
                    // itself, so the two timers never keep running together.
                    if(KernelStatus.isInitialized()) {
                        switchToWebLogicTimer(pollingIntervalInMillis, timerListener);
                        cancel();
                    } else {
                        printResourceMeterMetrics();
                    }

                }
            };

            RCMHelper.debug("Scheduling JDK Timer Task to collect resource-context meter values");
            // Daemon timer, so its thread does not keep the JVM alive.
            jdkTimer = new java.util.Timer(true);
            jdkTimer.schedule(timerTask, 0, pollingIntervalInMillis);
        }
    }


    /**
     * Runs on the JDK timer's own thread. It schedules the same listener with no delay and the
     * same period on a named TimerManager, then cancels the JDK timer and clears the field so that
     * stopPollingMeters skips it. java.util.Timer allows cancel() to be called from inside its own
     * task; the current run still finishes.
     */
    private static void switchToWebLogicTimer(int pollingIntervalInMillis, TimerListener timerListener) {

        RCMHelper.debug("Scheduling WLS Timer to collect resource-context meter values");
        TimerManager timerManager = ResourceHelper.getTimerManager("ResourceMeterCollector-TimerManager",
                null, null);

        timer = timerManager.schedule(timerListener, 0, pollingIntervalInMillis);

        jdkTimer.cancel();
        jdkTimer = null;
        RCMHelper.debug("Cancelled JDK Timer as switch over to WebLogic Timer is complete");
    }


    /**
     * Walks every resource context and each of its meters, but writes output only when debug is
     * enabled. DEBUG is read once per call. Exceptions are swallowed, because an uncaught
     * exception in a java.util.Timer task would end the timer thread.
     */
    private static void printResourceMeterMetrics() {
        final boolean DEBUG = RCMHelper.isDebugEnabled();
        try {
            //Iterate over resource-contexts
            ResourceContextFactory.getInstance().contexts()
                    .forEach(context -> {
                        //Iterate over meters
                        context.meters().forEach(
                                meter -> {
                                    if (DEBUG) {
                                        RCMHelper.debug("[METER-VALUES]"
                                                + " [" + context.getName() + "]"
                                                + " [" + meter.getType() + "]"
                                                + " [" + meter.getValue() + "]");
                                    }
                                }
                        );

                    });

        } catch (Exception e) {
            if (DEBUG) {
                RCMHelper.debug("Exception while printing resource-context meter values", e);
            }
        }
    }

    /**
     * Guarded by the same flag that startPollingMeters checks, so nothing is cancelled when
     * polling never started.
     */
    private static void stopPollingMeters() {
        if (RCMHelper.SYSTEM_ACCOUNTING_ENABLED) {
            if (timer != null) {
                RCMHelper.debug("Cancelling timer-task that collects resource-context meter values");
                timer.cancel();
            }
            if(jdkTimer != null) {
                jdkTimer.cancel();
            }
        }
    }


    /**
     * Polling stops first, and the listener is removed before the managers are torn down, so no
     * thread is rebound to a context that is being closed. The null check makes a repeated stop
     * skip the listener removal.
     */
    public void stop() {
        if (RCMHelper.isDebugEnabled()) {
            debug("[RCMInitializationService] : Stopping Service");
        }
        stopPollingMeters();
        if (cicChangeListener != null) {
            ComponentInvocationContextManager.getInstance().removeInvocationContextChangeListener(cicChangeListener);
            cicChangeListener = null;
        }
        ThreadAccountingManager.getInstance().tearDown();
        //call teardown-method of all non-JDK Resource Manager Implementations
        NonJDKResourceManager.getInstance().tearDown();

        ResourceContextManager resCtxtMgr = ResourceContextManager.getInstance();
        resCtxtMgr.closeAllJDKRMResourceContext();

    }

    /**
     * Halting performs the same cleanup as a normal stop.
     */
    public void halt() {
        stop();
    }

    /**
     * The first flag check, without the lock, returns early for partitions already stopped or
     * failed. It is repeated under the lock, because another thread may have finished the stop
     * while this one waited. After a failure, later calls return without retrying. After a
     * success, the map entry is removed, so the next call for this name gets fresh flags.
     */
    public void partitionStop(String partitionName) {
        boolean debugEnabled = RCMHelper.isDebugEnabled();
        if (debugEnabled) {
            debug(partitionName, "About to closeJDKRMResourceContext, and cleanup non-jdk resources");
        }
        PartitionLocknFlag partitionLocknFlag = getPartitionLocknFlag(partitionName);
        if (partitionLocknFlag.isShutdown || partitionLocknFlag.hasErrorsWhileShuttingDown) {
            return;
        }

        try {
            partitionLocknFlag.partitionLock.lock();
            if (partitionLocknFlag.isShutdown || partitionLocknFlag.hasErrorsWhileShuttingDown) {
                return;
            }

            // Set only while this cleanup runs; the finally block resets it whether the cleanup
            // succeeds or fails.
            partitionLocknFlag.isShuttingDown = true;

            if (debugEnabled) {
                debug(partitionName, "Cleaning up while partition shutdown");
            }
            //get all registered listeners and shutdown their workmanager/tm/timer services

            DomainMBean domainMBean = ManagementService.getRuntimeAccess(kernelId).getDomain();
            PartitionMBean[] partitionMBeans = domainMBean.getPartitions();
            // Only the configured partition whose name matches is passed to stopPartition.
            for (PartitionMBean partitionMBean : partitionMBeans) {
                if (partitionMBean.getName().equals(partitionName)) {
                    RCMStartupService rcmStartupService = RCMStartupService.getInstance();
                    //Process the same
                    rcmStartupService.stopPartition(partitionMBean);
                }
            }

            //Remove the listeners listening to resource-contexts of this partition
            ThreadAccountingManager.getInstance().partitionDestroyedOrStopped(partitionName);

            //call cleanupNonJDKResources of all non-JDK Resource Manager Implementations for the partition being shutdown
            NonJDKResourceManager.getInstance().cleanupNonJDKResources(partitionName);

            ResourceContextManager resCtxtMgr = ResourceContextManager.getInstance();
            resCtxtMgr.closeJDKRMResourceContext(partitionName);
        } catch (Exception ex) {
            // The flag stays on the entry, which the finally block keeps in the map in this case,
            // so later stop calls for this partition return at once. The cause is rethrown wrapped
            // in a RuntimeException.
            partitionLocknFlag.hasErrorsWhileShuttingDown = true;
            ex.printStackTrace();
            if (debugEnabled) {
                debug(partitionName, "Error during cleanup while shutting down partition.", ex);
            }
            throw new RuntimeException("[RCMInitializationService] : Error during cleanup while shutting down PartitionName = " + partitionName, ex);
        } finally {
            // A thread still holding the old entry sees isShutdown and returns, while a later
            // getPartitionLocknFlag call creates a new entry, so the partition can start again.
            if (!partitionLocknFlag.hasErrorsWhileShuttingDown) {
                partitionLocknFlag.isShutdown = true;
                synchronized (this) { allPartitionLocks.remove(partitionName); } // a partition started again starts afresh
                if (debugEnabled) {
                    debug(partitionName, "Cleanup complete while partition shutdown for partition");
                }
            }
            partitionLocknFlag.isShuttingDown = false;
            partitionLocknFlag.partitionLock.unlock();
        }
    }

    /**
     * Global partitions return immediately, before any flag entry is created. Like partitionStop,
     * the method checks the flags once without the lock and again under it. A partition that has
     * already started, failed to start or shut down returns without doing anything.
     */
    public void partitionStart(String partitionName, boolean isGlobal) {
        boolean debugEnabled = RCMHelper.isDebugEnabled();
        if (debugEnabled) {
            debug(partitionName, "About to initializeJDKRMResourceContext...");
        }
        if(isGlobal) {
            return;
        }
        PartitionLocknFlag partitionLocknFlag = getPartitionLocknFlag(partitionName);
        if (partitionLocknFlag.isShutdown || partitionLocknFlag.isInitialized || partitionLocknFlag.hasErrorsWhileInitializing) {
            return;
        }
        try {
            partitionLocknFlag.partitionLock.lock();
            if (partitionLocknFlag.isShutdown || partitionLocknFlag.isInitialized || partitionLocknFlag.hasErrorsWhileInitializing) {
                return;
            }
            // While this is true, getNewResourceContext returns null for this partition, so
            // threads entering it stay bound to their current context.
            partitionLocknFlag.isInitializing = true;
            if (debugEnabled) {
                debug(partitionName, "Preparing to initialize JDKRMResourceContext for partition");
            }
            PartitionMBean partitionMBean = null;
            DomainMBean domainBean = ManagementService.getRuntimeAccess(kernelId).getDomain();
            PartitionMBean[] partitions = domainBean.getPartitions();
            // If no configured partition has this name, nothing is set up, yet the finally block
            // still marks the partition initialized, so later calls return early.
            if (partitions != null && partitions.length > 0) {
                for (int i = 0; i < partitions.length; i++) {
                    if (partitions[i].getName().equals(partitionName)) {
                        partitionMBean = partitions[i];
                        break;
                    }
                }
            }
            if (partitionMBean != null) {
                if (debugEnabled) {
                    debug(partitionName, "Initializing JDKRMResourceContext for partition");
                }

                RCMStartupService rcmStartupService = RCMStartupService.getInstance();
                // isInitialized is always false at this point, because the check under the lock
                // returned otherwise.
                rcmStartupService.processPartition(partitionMBean,partitionLocknFlag.isInitialized);
                //initiate registration of all non-jdk-resources
                //For Non-JDK RM to return map of <ResourceName, ResourceType>
                RCMRegistrationService rcmRegistrationService = GlobalServiceLocator.getServiceLocator().getService(RCMRegistrationService.class);
                // The resource domains are registered with ResourceDomainManager before the
                // partition's JDK resource context is created.
                List<ResourceDomainWrapper> resourceDomainWrapperList = rcmRegistrationService.getAllResourceDomainForPartition(partitionMBean.getName());
                if (resourceDomainWrapperList != null) {
                    for (ResourceDomainWrapper resourceDomainWrapper : resourceDomainWrapperList) {
                        ResourceDomainManager.getInstance().addResourceDomain(partitionMBean.getName(), resourceDomainWrapper);
                    }
                }


                //Save eager tracking flag for partition. this information could be retrieved from partition resource context object
                RCMHelper.setEagerTrackingOfResourcesEnabledForPartition(partitionMBean.getName(),partitionMBean.isEagerTrackingOfResourceMetricsEnabled());

                // The eager-tracking flag is saved just above, before the partition's resource
                // context is created with that same setting.
                ResourceContextManager resCtxMgr = ResourceContextManager.getInstance();
                resCtxMgr.initializeJDKRMResourceContext(partitionMBean.getName(),
                        partitionMBean.isEagerTrackingOfResourceMetricsEnabled(), isGlobal, false);

                ThreadAccountingManager.getInstance().partitionCreatedOrStarted(partitionName);

                //call initialize-method of all non-JDK Resource Manager Implementations
                NonJDKResourceManager nonJDKResourceManager = NonJDKResourceManager.getInstance();
                nonJDKResourceManager.initializeNonJDKResources(partitionMBean.getName());

                /*Register all JMX Runtime MBeans*/
                RCMRuntimeRegistrationService rcmRuntimeRegistrationService = RCMRuntimeRegistrationService.getInstance();
                rcmRuntimeRegistrationService.processPartitionRuntime(partitionMBean);
            }
        } catch (Exception ex) {
            // With this flag set, every later partitionStart for this name returns early, because
            // the entry stays in the map.
            partitionLocknFlag.hasErrorsWhileInitializing = true;
            ex.printStackTrace();
            if (debugEnabled) {
                debug(partitionName, "Error initializing JDK ResourceContext for partition", ex);
            }
            throw new RuntimeException("[RCMInitializationService] : Error initializing JDK ResourceContext for PartitionName = " + partitionName, ex);
        } finally {
            // Only a successful run, or a run where no partition had this name, marks the
            // partition initialized. isInitializing is cleared either way before the lock is
            // released.
            if (!partitionLocknFlag.hasErrorsWhileInitializing) {
                partitionLocknFlag.isInitialized = true;
                if (debugEnabled) {
                    debug(partitionName, "Completed initializing JDKRMResourceContext for partition");
                }
            }
            partitionLocknFlag.isInitializing = false;
            partitionLocknFlag.partitionLock.unlock();
        }
    }

    /**
     * Synchronized, so that concurrent callers for the same name share one entry. Any lookup,
     * including those made by the listener, creates an entry if none exists.
     */
    public synchronized PartitionLocknFlag getPartitionLocknFlag(String partitionName) {
        PartitionLocknFlag partitionLocknFlag = allPartitionLocks.get(partitionName);
        if (partitionLocknFlag == null) {
            partitionLocknFlag = new PartitionLocknFlag();
            allPartitionLocks.put(partitionName, partitionLocknFlag);
        }
        return partitionLocknFlag;
    }

    private static void debug(String msg) {
        RCMHelper.debug(msg);
    }

    private static void debug(String partitionName, String message) {
        RCMHelper.debug("[RCMInitializationService]::[PartitionName = " + partitionName + "]::" + message);
    }

    private static void debug(String partitionName, String message, Throwable throwable) {
        RCMHelper.debug("[RCMInitializationService]::[PartitionName = " + partitionName + "]::" + message, throwable);
    }

    /**
     * Chooses the resource context for each new invocation context and rebinds the current thread
     * only when that choice differs from the context in effect.
     */
    private class RCMComponentInvocationContextChangeListener implements ComponentInvocationContextChangeListener {


        @Override
        public void componentInvocationContextChanged(ComponentInvocationContext oldContext,
                                                      ComponentInvocationContext newContext, boolean isPush) {

            // A null result means either the partition is still initializing or no context has
            // been registered under that name.
            ResourceContext newResourceContext = getNewResourceContext(newContext);
            if (newResourceContext == null) {
                // no resource context yet: the thread stays bound to its current one, which the stack records
                // all the same, so that each pop finds its own push
                newResourceContext = ResourceContextFactory.getInstance().getThreadContext(Thread.currentThread());
            }

            // Still null only if the thread itself has no context. In that case the stack is left
            // untouched.
            if(newResourceContext != null) {
                boolean shouldBind = shouldBind(isPush, newResourceContext);

                if (shouldBind) {
                    ThreadContextBindingManager.bindThreadTo(newResourceContext);
                }
            }
        }


        /**
         * Returns resource-context for the new Component Invocation Context
         */
        private ResourceContext getNewResourceContext(ComponentInvocationContext newContext) {

            /*
                Scenarios
                1. newctx = null, return global resource context
                2. newctx != null and system accounting=false , return partition resource context
                3. newctx != null and system accounting ON
                    i. newctx system gen, return system resource context
                    ii. newctx app request, but still initializing, return null
                    iii. newctx app request, and init completed, return partition context only
             */
            ResourceContext newResourceContext;
            // Example: with system accounting on, work for partition P that runs on a thread from
            // the work manager named "weblogic.kernel.System" looks up P's system context name.
            // Other work looks up "P" itself. A null invocation context always gets the global
            // context.
            ResourceContextManager resCtxtMgr = ResourceContextManager.getInstance();
            if (newContext == null) {
                newResourceContext = resCtxtMgr.getGlobalJDKRMResourceContext();
            } else {
                String resourceContextName = newContext.getPartitionName();

                if (RCMHelper.SYSTEM_ACCOUNTING_ENABLED) {
                    PartitionLocknFlag partitionLocknFlag = getPartitionLocknFlag(newContext.getPartitionName());
                    // Returning null makes the caller fall back to the thread's current context,
                    // so no thread is bound to a context that is only partly set up.
                    if (partitionLocknFlag.isInitializing) {
                        return null;
                    }
                    //check if its system generated work, then get system resource context
                    SelfTuningWorkManagerImpl workManager = null;
                    Thread thread = Thread.currentThread();
                    // Only ExecuteThread threads have a work manager. Any other thread uses the
                    // partition context.
                    if (thread instanceof ExecuteThread) {
                        workManager = (SelfTuningWorkManagerImpl) ((ExecuteThread) thread).getWorkManager();
                    }
                    if (workManager != null && workManager.getName().equals("weblogic.kernel.System")) {
                        resourceContextName = RCMHelper.getPartitionSystemContextName(newContext.getPartitionName());
                    }
                }
                // return the resource-context from the newContext
                newResourceContext = ResourceContextManager.getJDKRMResourceContext(resourceContextName);
                // In case the newCicContext is of Partition which has been created, but
                // initializeJDKRMResourceContext is not completed
                if (newResourceContext == null) {
                    PartitionLocknFlag partitionLocknFlag = getPartitionLocknFlag(newContext.getPartitionName());
                    if (partitionLocknFlag.isInitializing) {
                    }
                }
            }
            return newResourceContext;
        }


        /**
         * Returns true if new resource context should be bound to the current thread, else false
         */
        private boolean shouldBind(boolean isPush, ResourceContext newResourceContext) {

            // Example with the thread bound to G: push A (empty stack, A≠G) binds, giving [A].
            // Push A again: top equals A, no bind, giving [A,A]. Pop: popped A equals the new top
            // A, no bind. Pop: stack now empty, popped A≠G, so G is bound.
            boolean shouldBind = false;
            //Keep a stack of resource-contexts that the thread is bound to
            ArrayDeque<ResourceContext> resourceContexts = (ArrayDeque<ResourceContext>)LOCAL_RESOURCE_CONTEXT_STACK.get();
            // A push is recorded even when no rebinding is needed, so that every later pop removes
            // exactly its own entry.
            if (isPush) {
                //if resourceContextStack is empty then compare with resource-context
                //currently being held by the thread
                if (resourceContexts.isEmpty()) {
                    ResourceContext previousResourceContext = ResourceContextFactory.getInstance().getThreadContext(Thread.currentThread());
                    if (!newResourceContext.equals(previousResourceContext)) {
                        shouldBind = true;
                    }
                } else if (!resourceContexts.peek().equals(newResourceContext)) {
                    //compare with currently top element of the rc-stack
                    shouldBind = true;
                }

                //Add the new resource context to the stack
                resourceContexts.push(newResourceContext);
            } else {
                // A pop on an empty stack changes nothing and never rebinds.
                if (!resourceContexts.isEmpty()) {
                    //pop existing element from the stack
                    ResourceContext rc = resourceContexts.pop();

                    //compare with currently top element of the rc-stack
                    if(!resourceContexts.isEmpty()) {
                        ResourceContext rcOnTop = resourceContexts.peek();
                        if (!newResourceContext.equals(rcOnTop)) {

                        }

                        // When the popped context differs from the one now on top, the thread is
                        // bound to newResourceContext, which is the caller's context, not the
                        // stack top.
                        if (!rc.equals(resourceContexts.peek())) {
                            shouldBind = true;
                        }
                    } else if (!rc.equals(newResourceContext)) {
                        //the outermost context is popped: bind to the context of the invocation context returned to
                        shouldBind = true;
                    }
                }
            }
            // False whenever the effective context is unchanged, which saves a rebind.
            return shouldBind;
        }
    }

}
