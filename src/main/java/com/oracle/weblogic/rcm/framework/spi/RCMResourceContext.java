package com.oracle.weblogic.rcm.framework.spi;

/**
 * Represents RCM Resource management scope
 * and provides access to RCM resources
 */
public interface RCMResourceContext {

	/**
	 * 
	 * @return RCMResourceMeter 
	 */
	public RCMResourceMeter getRCMMeter(RCMResourceType resourceType);
	public RCMResourceMeter findOrCreateRCMMeter(RCMResourceType resourceType);
	/**
	 * Listeners are keyed by resource type, so a listener watching several types must be added and
	 * removed once per type.
	 */
	public void addListener(RCMResourceType resourceType, RCMResourceListener listener);
	public void removeListener(RCMResourceType resourceType, RCMResourceListener listener);
	public long boundThreadsCount();
}
