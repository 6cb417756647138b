package com.oracle.weblogic.rcm.framework.spi;

/***
 * Listener for RCM usage Notification
 *
 */
public interface RCMResourceListener
{
	/**
	 * Receives one RCMEvent per notification; the event's context may be null.
	 */
	void usageNotification(RCMEvent event);
}
