/* Stand-in for the WebLogic lifecycle manager's com.oracle.weblogic.lifecycle.LifecycleTaskPlugin (host API, not part of this project). */
package com.oracle.weblogic.lifecycle;

import java.util.Map;

import org.jvnet.hk2.annotations.Contract;

/**
 * Follows the tasks of one runtime type. Implementations are HK2 services named by the runtime
 * type (e.g. {@code @Service(name = "wls")}).
 */
@Contract
public interface LifecycleTaskPlugin {

    String getTaskStatus(LifecycleRuntime runtime, Map taskProperties) throws LifecycleException;

    String getTaskProgress(LifecycleRuntime runtime, Map taskProperties) throws LifecycleException;

    LifecycleTask getLifecycleTask(LifecycleRuntime runtime, Map taskProperties) throws LifecycleException;

    void cancelTask(LifecycleRuntime runtime, Map taskProperties) throws LifecycleException;

    /**
     * Waits for the task to end and tells whether it ended well; the context's "operation" is a
     * {@link LifecycleOperationType}.
     */
    boolean taskCompleted(LifecycleRuntime runtime, LifecycleTask task, LifecycleContext ctx)
            throws LifecycleException;
}
