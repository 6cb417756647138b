/* Stand-in for the WebLogic lifecycle manager's com.oracle.weblogic.lifecycle.LifecycleException (host API, not part of this project). */
package com.oracle.weblogic.lifecycle;

/**
 * Thrown when a lifecycle operation fails.
 */
public class LifecycleException extends Exception {

    private static final long serialVersionUID = 1L;

    public LifecycleException(String message) {
        super(message);
    }

    public LifecycleException(Throwable cause) {
        super(cause);
    }

    public LifecycleException(String message, Throwable cause) {
        super(message, cause);
    }
}
