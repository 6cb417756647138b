package com.oracle.weblogic.rcm.framework.spi;

/**
 * Possible values for indicating how accurately resource usage amount is tracked.
 */
public enum RCMResourceAccuracy
{
	/**
	 * Ordered from least to most accurate, but NOT_APPLICABLE sorts after HIGHEST by ordinal.
	 */
	LOW,
	MEDIUM,
	HIGH,
	/**
	 * resource usage is fully accurate
	 */
	HIGHEST,
	/**
	 * resource usage is not applicable to the resource type
	 */
	NOT_APPLICABLE;
}
