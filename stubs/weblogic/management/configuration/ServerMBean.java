/* Stand-in for WebLogic Server's weblogic.management.configuration.ServerMBean (host API, not part of this project). */
package weblogic.management.configuration;

import javax.management.ObjectName;

/**
 * A server of the domain.
 */
public interface ServerMBean extends TargetMBean {

    ObjectName getObjectName();

    String getListenAddress();

    int getListenPort();

    MachineMBean getMachine();

    ClusterMBean getCluster();
}
