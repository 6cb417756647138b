package com.oracle.weblogic.rcm.framework.core;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class represents the object that MUST be locked before initializing/un-initializing partitions. While this 
 * object's lock is held by the caller, its consistency is guaranteed.
 */
public class PartitionLocknFlag { 

	/**
	 * Lock to be used during partition initialization and un-initialization (they CANNOT be run in parallel).
	 * Lock MUST be acquired only around very first initialization/ un-initialization (critical and infrequently used).
	 */
	public Lock partitionLock; 
	
	/**
	 * Flag represents is partition-initialization in progress or not. 
	 */
	public volatile boolean isInitializing;
	
	/**
	 * Flag represents did the first initialization for this partition occurs or not. 
	 */
	public volatile boolean isInitialized;
	
	/**
	 * Flag represents did any case of first initialization for this partition ended in error.
	 */
	public volatile boolean hasErrorsWhileInitializing;
	
	/**
	 * Flag represents is partition-un-initialization in progress or not.
	 */
	public volatile boolean isShuttingDown;
	
	/**
	 * Flag represents did first  un-initialization completed for this partition or not.
	 */
	public volatile boolean isShutdown;
	
	/**
	 * Flag represents did any case of first  un-initialization for this partition ended in error.
	 */
	public volatile boolean hasErrorsWhileShuttingDown;
	
	/**
	 * The lock is a ReentrantLock, so a thread already holding it can lock it again. All flags
	 * start false: no first initialization or shutdown has begun or failed. The flags are volatile
	 * so a reader sees the latest value even without taking the lock.
	 */
	public PartitionLocknFlag() {
		partitionLock = new ReentrantLock();
		isInitializing = false;
		isInitialized = false;
		hasErrorsWhileInitializing = false;
		isShuttingDown = false;
		isShutdown = false;
		hasErrorsWhileShuttingDown = false;
	}
}
