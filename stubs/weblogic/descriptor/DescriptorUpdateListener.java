/* Stand-in for WebLogic Server's weblogic.descriptor.DescriptorUpdateListener (host API, not part of this project). */
package weblogic.descriptor;

/**
 * Told about a proposed change of a descriptor: first asked (may veto), then told to apply it or to roll it back.
 */
public interface DescriptorUpdateListener {

    void prepareUpdate(DescriptorUpdateEvent event) throws DescriptorUpdateRejectedException;

    void activateUpdate(DescriptorUpdateEvent event);

    void rollbackUpdate(DescriptorUpdateEvent event);
}
