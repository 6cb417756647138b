package com.oracle.weblogic.rcm.framework.spi;

import java.util.Map;

/**
 * Holds one usage change for a meter. The constructor leaves the context null, and it stays null
 * until setContext is called.
 */
public class RCMEvent {

	// The resource meter that generated this event.
	private RCMResourceMeter fResourceMeter;

	// Previous usage since RCM was enabled.
	private long fPreviousUsage;
	
	// current usage after latest allocation or de-allocation.
	private long fCurrentAmount;
	
	// indicator for how accurately the amount of resource usage is tracked.
	private RCMResourceAccuracy fResourceAccuracy;
	
	// context provide more information on the event.
	private Map<String, Object> fContext;
	
	/**
	 * RCMEvent constructor
	 *
	 * @param rm resource meter 
	 * @param prev Previous usage since RCM was enabled.
	 * @param curr current usage after latest allocation or de-allocation.
	 * @param accuracy indicator for how accurately the amount of resource usage is tracked.
	 */
	public RCMEvent(RCMResourceMeter rm, long prev, long curr, RCMResourceAccuracy accuracy) {
		fResourceMeter = rm;
		fPreviousUsage = prev;
		fCurrentAmount = curr;
		fResourceAccuracy = accuracy;
	}

	/**
	 * 
	 * @return the resource meter that generated this event.
	 */
	public RCMResourceMeter getResourceMeter() {
		return fResourceMeter;
	}

	/**
	 * 
	 * @return the previous usage since RCM was enabled.
	 */
	public long getPreviousUsage() {
		return fPreviousUsage;
	}

	/**
	 * 
	 * @return the current usage after latest allocation or de-allocation.
	 */
	public long getCurrentAmount() {
		return fCurrentAmount;
	}

	/**
	 * 
	 * @return the indicator for how accurately the amount of resource usage is tracked.
	 */
	public RCMResourceAccuracy getResourceAccuracy() {
		return fResourceAccuracy;
	}

	/**
	 * 
	 * @return the context provide more information on the event.
	 */
	public Map<String, Object> getContext() {
		return fContext;
	}

	/**
	 * Keeps the caller's map reference as given, so later changes to that map show through
	 * getContext.
	 */
	public void setContext(Map<String, Object> fContext) {
		this.fContext = fContext;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("RCMEvent{");
		sb.append("fResourceMeter=").append(fResourceMeter);
		sb.append(", fPreviousUsage=").append(fPreviousUsage);
		sb.append(", fCurrentAmount=").append(fCurrentAmount);
		sb.append(", fResourceAccuracy=").append(fResourceAccuracy);
		// Prints "null" when no context has been set.
		sb.append(", fContext=").append(fContext);
		sb.append('}');
		return sb.toString();
	}
}
