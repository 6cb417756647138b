package com.oracle.weblogic.rcm.framework.spi;

/**
 * Track and control resource usage of a specific resource type. e.g. heap size
 * 
 * This represents a resource meter associated with a specific resource type. Unit of measurement may vary depending on resource type.
 */
public interface RCMResourceMeter {
	/**
	 * Tracking resource allocation.
	 * @return resource allocated amount
	 */
	public long getAllocated();
	
	/**
	 * Tracking resource usage
	 * @return current resource usage 
	 */
	public long getValue();
	
	/**
	 * Return RCM Resource Type
	 * @return RCM Resource Type
	 */
	public RCMResourceType getType();
}
