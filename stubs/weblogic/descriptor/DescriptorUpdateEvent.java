/* Stand-in for WebLogic Server's weblogic.descriptor.DescriptorUpdateEvent (host API, not part of this project). */
package weblogic.descriptor;

import java.util.EventObject;

/**
 * A proposed change of a descriptor; the source is the descriptor being changed.
 */
public class DescriptorUpdateEvent extends EventObject {

    private final DescriptorDiff diff;

    public DescriptorUpdateEvent(Descriptor source, DescriptorDiff diff) {
        super(source);
        this.diff = diff;
    }

    /** The bean changes that make up the proposed change. */
    public DescriptorDiff getDiff() {
        return diff;
    }
}
