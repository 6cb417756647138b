/* Stand-in for WebLogic Server's weblogic.management.runtime.ElasticServiceManagerRuntimeMBean (host API, not part of this project): scales dynamic clusters. */
package weblogic.management.runtime;

/**
 * Scales clusters up and down.
 */
public interface ElasticServiceManagerRuntimeMBean extends RuntimeMBean {

    ScalingTaskRuntimeMBean scaleUp(String clusterName, int scaleFactor);

    ScalingTaskRuntimeMBean scaleDown(String clusterName, int scaleFactor);
}
