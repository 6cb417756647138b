package com.oracle.weblogic.rcm.framework.core;

/**
 * Additional Treatment to {@code ResourceContext} required by Resource Management Runtime
 */
public interface RCMResourceContextExtension {


    /**
     * Removes the listeners registered on this resource context.
     */
    void cleanupRegisteredListeners();
}
