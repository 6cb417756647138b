/* Stand-in for the WebLogic lifecycle manager's com.oracle.weblogic.lifecycle.LifecycleOperationType (host API, not part of this project): the operations the plug-ins name. */
package com.oracle.weblogic.lifecycle;

/**
 * The type of a lifecycle operation, as the manager puts it under "operation" in the context it
 * passes to {@link LifecycleTaskPlugin#taskCompleted}.
 */
public enum LifecycleOperationType {
    DELETE_PARTITION,
    START_PARTITION,
    QUIESCE_PARTITION,
    RESTART_PARTITION,
    START_RUNTIME,
    QUIESCE_RUNTIME,
    SCALE_UP_RUNTIME,
    SCALE_DOWN_RUNTIME
}
