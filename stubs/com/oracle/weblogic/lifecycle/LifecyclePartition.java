/* Stand-in for the WebLogic lifecycle manager's com.oracle.weblogic.lifecycle.LifecyclePartition (host API, not part of this project). */
package com.oracle.weblogic.lifecycle;

/**
 * A partition known to the lifecycle manager: its id and name, its type (the runtime type that
 * hosts it, e.g. "wls" or "otd") and the name of that runtime.
 */
public interface LifecyclePartition {

    String getId();

    String getPartitionName();

    String getPartitionType();

    String getRuntimeName();
}
