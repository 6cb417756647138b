package com.oracle.weblogic.rcm.framework.spi;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.jvnet.hk2.annotations.Contract;

/**
 * Provides access to RCM resource contexts and global accounting.
 */
@Contract
public interface RCMResourceContextManager {

	/**
	 * is RCM enabled
	 * @return true if RCM is enabled.
	 */
	public boolean isRCMEnabled();

	/**
	 * is retained heap calculated and available
	 * @return true if retained heap usage is available
	 */
	public boolean isHeapRetainedMetricAvailable();

	/**
	 * 
	 * @return RCMResourceContext for the given name.
	 */
	public RCMResourceContext getRCMResourceContext(String type);
	public RCMResourceContext findOrCreateRCMResourceContext(String name);
	public RCMResourceContext getGlobalRCMResourceContext();

	/**
	 * The Callable overload returns the task's result. Both overloads declare ExecutionException,
	 * so callers must handle it even for a Runnable.
	 */
	public <T> T accountAsGlobal(Callable<T> callable) throws ExecutionException;
	public void accountAsGlobal(Runnable runnable) throws ExecutionException;
	/**
	 * Use with try-with-resources; close on the returned context throws no checked exception.
	 */
	public ManagedAccountingContext setAccountingContextAsGlobal();
}
