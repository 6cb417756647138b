/* Stand-in for WebLogic Server's weblogic.descriptor.Descriptor (host API, not part of this project): a bean tree whose update listeners are asked about, then told of, each proposed change. */
package weblogic.descriptor;

import java.util.ArrayList;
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

    /**
     * Proposes a change to the listeners. If none vetoes, {@code apply} makes it current and the listeners are told
     * to activate it; otherwise every listener asked so far is told to roll it back and the veto is rethrown.
     */
    public void update(DescriptorDiff diff, Runnable apply) throws DescriptorUpdateRejectedException {
        DescriptorUpdateEvent event = new DescriptorUpdateEvent(this, diff);
        List<DescriptorUpdateListener> asked = new ArrayList<>();
        try {
            for (DescriptorUpdateListener listener : listeners) {
                asked.add(listener);
                listener.prepareUpdate(event);
            }
        } catch (DescriptorUpdateRejectedException e) {
            for (DescriptorUpdateListener listener : asked) {
                listener.rollbackUpdate(event);
            }
            throw e;
        }
        apply.run();
        for (DescriptorUpdateListener listener : listeners) {
            listener.activateUpdate(event);
        }
    }
}
