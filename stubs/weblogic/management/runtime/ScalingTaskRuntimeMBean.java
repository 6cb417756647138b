/* Stand-in for WebLogic Server's weblogic.management.runtime.ScalingTaskRuntimeMBean (host API, not part of this project). */
package weblogic.management.runtime;

/**
 * A scale-up or scale-down task of a cluster.
 */
public interface ScalingTaskRuntimeMBean extends TaskRuntimeMBean {

    /** "scaleUp" or "scaleDown". */
    String getScalingType();

    String getClusterName();

    boolean isRunning();

    boolean isSuccess();

    String[] getScaledInstanceNames();
}
