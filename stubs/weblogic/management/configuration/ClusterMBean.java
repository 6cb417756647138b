/* Stand-in for WebLogic Server's weblogic.management.configuration.ClusterMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * A cluster of servers.
 */
public interface ClusterMBean extends TargetMBean {

    ServerMBean[] getServers();
}
