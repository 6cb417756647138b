/*
 * Narrows AutoCloseable so that close() declares no checked exception.
 */
package com.oracle.weblogic.rcm.framework.spi;

public interface ManagedAccountingContext extends AutoCloseable {

	@Override
	public void close();

}
