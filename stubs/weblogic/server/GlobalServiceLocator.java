/* Stand-in for WebLogic Server's weblogic.server.GlobalServiceLocator (host API, not part of this project): holds the server's HK2 service locator. */
package weblogic.server;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;

/**
 * The server-wide HK2 service locator.
 */
public final class GlobalServiceLocator {

    private static ServiceLocator serviceLocator;

    private GlobalServiceLocator() {
    }

    /** The locator the server set, or else one populated from META-INF/hk2-locator/default on first use. */
    public static synchronized ServiceLocator getServiceLocator() {
        if (serviceLocator == null) {
            serviceLocator = ServiceLocatorUtilities.createAndPopulateServiceLocator();
        }
        return serviceLocator;
    }

    public static synchronized void setServiceLocator(ServiceLocator locator) {
        serviceLocator = locator;
    }
}
