/* Stand-in for the WebLogic lifecycle manager's com.oracle.weblogic.lifecycle.core.LifecycleUtils (host API, not part of this project): debug output and settings read from system properties. */
package com.oracle.weblogic.lifecycle.core;

/**
 * Debug output of the lifecycle manager and its plug-ins, switched on with the system property
 * {@value #DEBUG_PROPERTY}, and the time to wait for a started server's runtime bean.
 */
public final class LifecycleUtils {

    public static final String DEBUG_PROPERTY = "weblogic.debug.DebugLifecycleManager";
    public static final String SERVER_RUNTIME_TIMEOUT_PROPERTY = "weblogic.lifecycle.serverRuntimeTimeout";
    private static final long DEFAULT_SERVER_RUNTIME_TIMEOUT_MILLIS = 120000L;

    private LifecycleUtils() {
    }

    public static boolean isDebugEnabled() {
        return Boolean.getBoolean(DEBUG_PROPERTY);
    }

    public static void debug(String message) {
        System.out.println("<Debug> <LifecycleManager> " + message);
    }

    public static void debug(String message, Throwable t) {
        debug(message);
        if (t != null) {
            t.printStackTrace(System.out);
        }
    }

    /**
     * @return milliseconds to wait for the runtime bean of a started server, from the system
     *         property {@value #SERVER_RUNTIME_TIMEOUT_PROPERTY} (default two minutes)
     */
    public static long getServerRuntimeTimeout() {
        return Long.getLong(SERVER_RUNTIME_TIMEOUT_PROPERTY, DEFAULT_SERVER_RUNTIME_TIMEOUT_MILLIS);
    }
}
