/* Stand-in for WebLogic Server's weblogic.management.ManagementException (host API, not part of this project). */
package weblogic.management;

/**
 * A failure of a management operation.
 */
public class ManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public ManagementException(String message) {
        super(message);
    }

    public ManagementException(Throwable cause) {
        super(cause);
    }
}
