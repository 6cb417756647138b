/* Stand-in for the WebLogic lifecycle manager's com.oracle.weblogic.lifecycle.QuiesceContextPlugin (host API, not part of this project). */
package com.oracle.weblogic.lifecycle;

/**
 * Implemented by a runtime plug-in that can fill a quiesce context with what it knows of the
 * runtime, without quiescing anything.
 */
public interface QuiesceContextPlugin {

    void updateContext(String runtimeName, LifecycleContext ctx) throws LifecycleException;
}
