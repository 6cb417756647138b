/*
 * A single shared instance answers isApplicationThread from two pieces of shared state. One is the
 * initialized flag, which initialize sets and tearDown clears. The other is the set of partition
 * names kept up to date by the partition lifecycle callbacks. Before initialize, and after
 * tearDown, every thread is reported as not an application thread. tearDown also forgets every
 * tracked partition, so partitions must be reported again after re-initializing.
 */
package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceContextFactory;

import weblogic.work.ExecuteThread;
import weblogic.work.SelfTuningWorkManagerImpl;

/**
 * Tells the threads working for a started partition's applications from the others: a thread is an application
 * thread while it is alive, bound to the resource context of a partition being tracked, and not running the
 * server's own (weblogic.kernel.System) work.
 */
public class ThreadAccountingManager {

    private static final ThreadAccountingManager INSTANCE = new ThreadAccountingManager();
    private static final String SYSTEM_WORK_MANAGER = "weblogic.kernel.System";

    /**
     * Duplicates collapse, so a single stop or destroy call untracks a partition that was started
     * twice.
     */
    private final Set<String> trackedPartitions = ConcurrentHashMap.newKeySet();
    /**
     * volatile, so a flag change made by one thread is seen by threads calling
     * isApplicationThread.
     */
    private volatile boolean initialized;

    private ThreadAccountingManager() {
    }

    public static ThreadAccountingManager getInstance() {
        return INSTANCE;
    }

    public void initialize() {
        initialized = true;
        debug("initialized");
    }

    public void tearDown() {
        initialized = false;
        trackedPartitions.clear();
        debug("torn down");
    }

    public void partitionCreatedOrStarted(String partitionName) {
        trackedPartitions.add(partitionName);
        debug("tracking threads of partition " + partitionName);
    }

    public void partitionDestroyedOrStopped(String partitionName) {
        trackedPartitions.remove(partitionName);
        debug("stopped tracking threads of partition " + partitionName);
    }

    public boolean isApplicationThread(Thread thread) {
        if (!initialized || thread == null || !thread.isAlive()) {
            return false;
        }
        ResourceContext context = ResourceContextFactory.getInstance().getThreadContext(thread);
        // Partitions are matched to the thread's resource context by the context's name.
        if (context == null || !trackedPartitions.contains(context.getName())) {
            return false;
        }
        if (thread instanceof ExecuteThread) {
            SelfTuningWorkManagerImpl workManager = ((ExecuteThread) thread).getWorkManager();
            // An ExecuteThread that has no work manager still counts as an application thread.
            return workManager == null || !SYSTEM_WORK_MANAGER.equals(workManager.getName());
        }
        return true;
    }

    private static void debug(String message) {
        if (RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("[ThreadAccountingManager] " + message);
        }
    }
}
