/* Stand-in for WebLogic Server's weblogic.management.runtime.ClusterRuntimeMBean (host API, not part of this project): a cluster as a member server sees it. */
package weblogic.management.runtime;

/**
 * The cluster a running server belongs to.
 */
public interface ClusterRuntimeMBean extends RuntimeMBean {
}
