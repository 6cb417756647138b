/* Stand-in for WebLogic Server's weblogic.management.configuration.TargetMBean (host API, not part of this project): what resources are targeted to. */
package weblogic.management.configuration;

/**
 * A target of deployments and resource groups: a server, cluster, virtual host or virtual target.
 */
public interface TargetMBean extends ConfigurationMBean {
}
