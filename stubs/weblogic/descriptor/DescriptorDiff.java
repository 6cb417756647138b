/* Stand-in for WebLogic Server's weblogic.descriptor.DescriptorDiff (host API, not part of this project). */
package weblogic.descriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The difference between a descriptor and a proposed version of it, one {@link BeanUpdateEvent} per changed bean.
 */
public class DescriptorDiff implements Iterable<BeanUpdateEvent> {

    private final List<BeanUpdateEvent> events = new ArrayList<>();

    public void add(BeanUpdateEvent event) {
        events.add(event);
    }

    public int size() {
        return events.size();
    }

    @Override
    public Iterator<BeanUpdateEvent> iterator() {
        return events.iterator();
    }

    @Override
    public String toString() {
        return events.toString();
    }
}
