/* Stand-in for WebLogic Server's weblogic.management.PartitionLifeCycleException (host API, not part of this project). */
package weblogic.management;

/**
 * Thrown when a partition could not be started, halted or restarted.
 */
public class PartitionLifeCycleException extends Exception {

    public PartitionLifeCycleException(String message) {
        super(message);
    }

    public PartitionLifeCycleException(String message, Throwable cause) {
        super(message, cause);
    }
}
