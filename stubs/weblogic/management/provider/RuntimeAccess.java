/* Stand-in for WebLogic Server's weblogic.management.provider.RuntimeAccess (host API, not part of this project): the running server's configuration and runtime roots. */
package weblogic.management.provider;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

/**
 * Access to the running server's domain configuration and its runtime tree.
 */
public interface RuntimeAccess {

    DomainMBean getDomain();

    ServerRuntimeMBean getServerRuntime();
}
