package com.oracle.weblogic.lifecycle.plugin.wls;

import weblogic.logging.Loggable;

/**
 * The log message catalog of the WebLogic lifecycle plug-in (subsystem "LCM_WLS_Plugin").
 * Each method logs its error message, with the cause, as a {@link Loggable}.
 */
public final class WLSPluginLogger {

    private static final String SUBSYSTEM = "LCM_WLS_Plugin";
    private static final String ERROR = "Error";

    private WLSPluginLogger() {
    }

    private static void logError(int id, String message, Throwable cause) {
        new Loggable("BEA-" + id, ERROR, SUBSYSTEM, message + ": " + cause).log();
    }

    public static void logServerShutdownError(String serverName, Throwable cause) {
        logError(219001, "The lifecycle plug-in could not shut down server " + serverName, cause);
    }

    public static void logServerStartError(String serverName, Throwable cause) {
        logError(219002, "The lifecycle plug-in could not start server " + serverName, cause);
    }

    public static void logServerMbeanError(String serverName, Throwable cause) {
        logError(219003, "The lifecycle plug-in could not look up the runtime MBean of server " + serverName, cause);
    }
}
