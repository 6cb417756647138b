/*
 * Slows a partition or lifts the slowdown in two steps. The work manager is told first, through
 * WorkManagerControl slowDown or speedUp. Only if it accepts are the priorities changed for the
 * threads bound to the partition's JDK resource context. Container-managed WLSThread instances are
 * skipped; every other thread that passes checkAccess has its priority moved by the extent and
 * clamped to the Thread priority range. Extent restricts the step to levels 1 to 10.
 */
package com.oracle.weblogic.rcm.framework.action;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceContextManager;

import java.util.Iterator;

import jdk.management.resource.ResourceContext;

import weblogic.kernel.WLSThread;
import weblogic.work.WorkManagerControl;

/**
 * A utility class with methods for RCM Actions to slow down a Partition.
 */
public class SlowDownPartitionAction {
    // levels of slow states [1-10]
    public enum Extent {
	/**
	 * Levels 1 to 10; each level's value is the number of priority steps and the amount passed to
	 * the work manager.
	 */
	LEVEL1(1),
	LEVEL2(2),
	LEVEL3(3),
	LEVEL4(4),
	LEVEL5(5),
	LEVEL6(6),
        LEVEL7(7),
        LEVEL8(8),
        LEVEL9(9),
        LEVEL10(10);

	private int value;

	Extent(int value) {
	    this.value = value;
	}

	public int getValue() {
	    return value;
	}

	/**
	 * Builds the constant name from the number, so value 4 resolves to LEVEL4; values outside 1–10
	 * throw before the lookup.
	 */
	public static Extent getExtent(int value) {
	    if (value < 1 || value > 10) {
		throw new IllegalArgumentException("Given value not within acceptable range of 1-10 : " + value);
	    }
	    return Extent.valueOf("LEVEL" + value);
	}

    }

    /**
     * Returns false when the partition has no resource context or the work manager rejects the
     * slow down, and in both cases no thread priority is touched.
     */
    public static boolean slow(String partitionName, Extent extent) {
	boolean slowDownRequestAccepted = false;

	// Obtain the ResourceContext for the given partition
	ResourceContextManager.getInstance();
	ResourceContext partitionContext = ResourceContextManager.getJDKRMResourceContext(partitionName);
	if(partitionContext != null) {
	    slowDownRequestAccepted = WorkManagerControl.getInstance().slowDown(partitionName, extent.getValue());
	    if(! slowDownRequestAccepted) {
		// slow down request was not accepted by the work manager
		return slowDownRequestAccepted;
	    }
	    if(RCMHelper.isDebugEnabled()) {
		debug("Number of threads in current partition's ["+partitionName+ "] context : "+ partitionContext.boundThreads().count());
	    }
	    // fetch the stream of all the threads bound to this partition's context
	    Iterator<Thread> allThreadsIterator = partitionContext.boundThreads().iterator();
	    Thread thread = null;
	    while (allThreadsIterator.hasNext()) {
		thread = allThreadsIterator.next();
		// WLSThread instances are counted as container threads and keep their priority.
		if(isContainerManagedThread(thread)) {
		    if(RCMHelper.isDebugEnabled()) {
			debug("Found Container thread (Work Manager managed or Container created) [Name = "+thread.getName()+"], [Id = "+ thread.getId()+"]");
		    }
		    continue;
		}
		boolean threadAccessAllowed = true;
		try {
		    // A SecurityException here means the current context may not modify this thread, so
		    // its priority is left unchanged.
		    thread.checkAccess();
		} catch (SecurityException e) {
		    threadAccessAllowed = false;
		    if(RCMHelper.isDebugEnabled()) {
			debug("Access denied for thread's [id = " + thread.getId() + ", name="+ thread.getName() +"] priority modification", e);
		    }
		}
		int currentPriority = thread.getPriority();
		// Threads already at MIN_PRIORITY are skipped.
		if(threadAccessAllowed && currentPriority > Thread.MIN_PRIORITY) {
		    int delta = extent.getValue();
		    int resultingPriority = currentPriority - delta;
		    // Example: priority 5 with extent 3 becomes 2, while priority 2 with extent 3 would
		    // reach -1 and is set to MIN_PRIORITY (1) instead.
		    if(resultingPriority < Thread.MIN_PRIORITY) {
			// clamp to the lowest allowed priority
			thread.setPriority(Thread.MIN_PRIORITY);
		    } else {
			if(RCMHelper.isDebugEnabled()) {
			    debug("Found non-container thread [Name = "+thread.getName()+"], [Id = "+ thread.getId()+"], current priority is [" + thread.getPriority() + "], lowering priority to ["+resultingPriority+"]");
			}
			thread.setPriority(resultingPriority);
		    }
		}
	    }
	}
	return slowDownRequestAccepted;
    }

    private static void debug(String msg) {
	RCMHelper.debug("[SlowDownPartitionAction] " + msg);
    }

    private static void debug(String msg, Throwable t) {
	RCMHelper.debug("[SlowDownPartitionAction] " + msg, t);
    }

    /**
     * A non-null extent raises priorities by that many steps; a null extent asks the work manager
     * to speed up by 9 and puts every eligible thread at NORM_PRIORITY. Returns false, with no
     * priority changes, when there is no context or the work manager rejects the request.
     */
    public static boolean withdrawSlowCondition(String partitionName, Extent extent) {
	boolean speedUpRequestAccepted = false;
	boolean completeUnslow = false;
	ResourceContextManager.getInstance();
	ResourceContext partitionContext = ResourceContextManager.getJDKRMResourceContext(partitionName);
	if(partitionContext != null) {
	    if (extent != null) {
		// partial withdrawal, speed up by the given extent
		speedUpRequestAccepted = WorkManagerControl.getInstance().speedUp(partitionName, extent.getValue());
	    } else {
		// complete withdrawal, speed up by extent value 9
		speedUpRequestAccepted = WorkManagerControl.getInstance().speedUp(partitionName, 9);
		// Marks the complete case so the loop below assigns NORM_PRIORITY instead of adding an
		// extent, which is null here.
		completeUnslow = true;
	    }
	    if(! speedUpRequestAccepted) {
		// speed up request was not accepted by the work manager
		return speedUpRequestAccepted;
	    }
	    if(RCMHelper.isDebugEnabled()) {
		debug("Number of threads in current partition's ["+partitionName+ "] context : "+ partitionContext.boundThreads().count());
	    }
	    // fetch the stream of all the threads bound to this partition's context
	    Iterator<Thread> allThreadsIterator = partitionContext.boundThreads().iterator();
	    Thread thread = null;
	    while (allThreadsIterator.hasNext()) {
		thread = allThreadsIterator.next();
		// container managed threads are left untouched
		if(isContainerManagedThread(thread)) {
		    if(RCMHelper.isDebugEnabled()) {
			debug("Found Container thread (Work Manager managed or Container created) [Name = "+thread.getName()+"], [Id = "+ thread.getId()+"]");
		    }
		    continue;
		}
		boolean threadAccessAllowed = true;
		try {
		    thread.checkAccess();
		} catch (SecurityException e) {
		    threadAccessAllowed = false;
		    if(RCMHelper.isDebugEnabled()) {
			debug("Access denied for thread's [id = " + thread.getId() + ", name="+ thread.getName() +"] priority modification", e);
		    }
		}
		int currentPriority = thread.getPriority();
		// Threads already at MAX_PRIORITY are skipped.
		if(threadAccessAllowed && currentPriority < Thread.MAX_PRIORITY) {
		    int resultingPriority;
		    // Example: a thread at priority 2 goes straight to 5 on complete withdrawal, whatever
		    // its previous drop.
		    if(completeUnslow){
			resultingPriority = Thread.NORM_PRIORITY;
		    } else {
			int delta = extent.getValue();
			resultingPriority = currentPriority + delta;
		    }
		    // Example: priority 8 raised by extent 4 gives 12, so the thread is set to
		    // MAX_PRIORITY (10).
		    if(resultingPriority > Thread.MAX_PRIORITY) {
			thread.setPriority(Thread.MAX_PRIORITY);
		    } else {
			if(RCMHelper.isDebugEnabled()) {
			    debug("Found non-container thread [Name = " + thread.getName() + "], [Id = " + thread.getId() + "], current priority is [" + thread.getPriority() + "], increasing priority to [" + resultingPriority + "]");
			}
			thread.setPriority(resultingPriority);
		    }
		}
	    }
	}
	return speedUpRequestAccepted;
    }

    /**
     * The only test for a container thread: any WLSThread counts as one, and every other thread is
     * treated as application-created.
     */
    private static boolean isContainerManagedThread(Thread thread) {
	return thread instanceof WLSThread;
    }
}
