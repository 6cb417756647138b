/* Stand-in for the WebLogic lifecycle manager's com.oracle.weblogic.lifecycle.RuntimeManager (host API, not part of this project). */
package com.oracle.weblogic.lifecycle;

import org.jvnet.hk2.annotations.Contract;

/**
 * Keeps the runtimes registered with the lifecycle manager; an HK2 contract so that plug-ins can
 * inject it.
 */
@Contract
public interface RuntimeManager {

    /**
     * @return the runtime of that name
     * @throws LifecycleException if it cannot be had
     */
    LifecycleRuntime getRuntime(String runtimeName) throws LifecycleException;
}
