/* Stand-in for WebLogic Server's weblogic.management.provider.ManagementService (host API, not part of this project): entry to the running server's management trees. */
package weblogic.management.provider;

import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * Hands out the runtime access that the running server has installed.
 */
public final class ManagementService {

    private static volatile RuntimeAccess runtimeAccess;

    private ManagementService() {
    }

    /** The runtime access of the running server, or null before the server has installed it. */
    public static RuntimeAccess getRuntimeAccess(AuthenticatedSubject subject) {
        return runtimeAccess;
    }

    /** Installs the running server's runtime access (called by the server as it boots). */
    public static void setRuntimeAccess(RuntimeAccess access) {
        runtimeAccess = access;
    }
}
