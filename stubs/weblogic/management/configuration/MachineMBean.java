/* Stand-in for WebLogic Server's weblogic.management.configuration.MachineMBean (host API, not part of this project). */
package weblogic.management.configuration;

import javax.management.ObjectName;

/**
 * A machine hosting servers.
 */
public interface MachineMBean extends ConfigurationMBean {

    ObjectName getObjectName();

    String[] getAddresses();

    NodeManagerMBean getNodeManager();
}
