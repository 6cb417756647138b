/* Stand-in for WebLogic Server's weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean (host API, not part of this project): entry point of the domain runtime MBean server. */
package weblogic.management.mbeanservers.domainruntime;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.runtime.DomainRuntimeMBean;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

/**
 * The domain runtime service: domain configuration, domain runtime and the runtimes of all running servers.
 */
public interface DomainRuntimeServiceMBean {

    String OBJECT_NAME =
        "com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean";

    DomainMBean getDomainConfiguration();

    DomainRuntimeMBean getDomainRuntime();

    ServerRuntimeMBean[] getServerRuntimes();

    /** The runtime of the named server, or null if it is not running. */
    ServerRuntimeMBean lookupServerRuntime(String name);

    /** The runtimes of the named partition on every running server. */
    PartitionRuntimeMBean[] findPartitionRuntimes(String name);
}
