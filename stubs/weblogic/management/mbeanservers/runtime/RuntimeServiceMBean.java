/* Stand-in for WebLogic Server's weblogic.management.mbeanservers.runtime.RuntimeServiceMBean (host API, not part of this project): entry point of a server's runtime MBean server. */
package weblogic.management.mbeanservers.runtime;

import weblogic.management.configuration.DomainMBean;

/**
 * The runtime service of one server.
 */
public interface RuntimeServiceMBean {

    String OBJECT_NAME =
        "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean";

    /** The server's active domain configuration. */
    DomainMBean getDomainConfiguration();
}
