/* Stand-in for WebLogic Server's weblogic.descriptor.Descriptor (host API, not part of this project): a bean tree whose update listeners are asked about, then told of, each proposed change. */
package weblogic.descriptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A descriptor (a tree of {@link DescriptorBean}s) with its update listeners.
 */
public class Descriptor {

    private final List<DescriptorUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable rollbackAction;

    public Descriptor() {
        this(null);
    }

    /** @param rollbackAction run by {@link #rollbackUpdate()} to discard the proposed changes, or null */
    public Descriptor(Runnable rollbackAction) {
        this.rollbackAction = rollbackAction;
    }

    public void addUpdateListener(DescriptorUpdateListener listener) {
        listeners.add(listener);
    }

    /** Discards the proposed changes held by this descriptor. */
    public void rollbackUpdate() {
        if (rollbackAction != null) {
            rollbackAction.run();
        }
    }
}
