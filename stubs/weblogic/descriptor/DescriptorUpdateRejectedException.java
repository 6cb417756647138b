/* Stand-in for WebLogic Server's weblogic.descriptor.DescriptorUpdateRejectedException (host API, not part of this project). */
package weblogic.descriptor;

/**
 * Thrown by a {@link DescriptorUpdateListener} to veto a proposed change.
 */
public class DescriptorUpdateRejectedException extends Exception {

    public DescriptorUpdateRejectedException(String message) {
        super(message);
    }
}
