/* Stand-in for WebLogic Server's weblogic.management.configuration.NodeManagerMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * The node manager of a machine.
 */
public interface NodeManagerMBean extends ConfigurationMBean {

    String getListenAddress();

    int getListenPort();
}
