/* Stand-in for WebLogic Server's weblogic.descriptor.BeanUpdateEvent (host API, not part of this project). */
package weblogic.descriptor;

import java.util.Arrays;
import java.util.EventObject;

/**
 * The changes of one bean: the source is the current bean, the proposed bean is its new version.
 */
public class BeanUpdateEvent extends EventObject {

    private final DescriptorBean proposedBean;
    private final PropertyUpdate[] updateList;

    public BeanUpdateEvent(DescriptorBean sourceBean, DescriptorBean proposedBean, PropertyUpdate[] updateList) {
        super(sourceBean);
        this.proposedBean = proposedBean;
        this.updateList = updateList;
    }

    public DescriptorBean getProposedBean() {
        return proposedBean;
    }

    public PropertyUpdate[] getUpdateList() {
        return updateList;
    }

    @Override
    public String toString() {
        return "BeanUpdateEvent[" + getSource() + ": " + Arrays.toString(updateList) + "]";
    }

    /**
     * The change of one property: a changed value, or a child bean added to or removed from it.
     */
    public static class PropertyUpdate {

        public static final int CHANGE = 1;
        public static final int ADD = 2;
        public static final int REMOVE = 3;

        private final String propertyName;
        private final int updateType;
        private final Object object;

        /** A changed value. */
        public PropertyUpdate(String propertyName) {
            this(propertyName, CHANGE, null);
        }

        /** A child added ({@link #ADD}) or removed ({@link #REMOVE}). */
        public PropertyUpdate(String propertyName, int updateType, Object object) {
            this.propertyName = propertyName;
            this.updateType = updateType;
            this.object = object;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public int getUpdateType() {
            return updateType;
        }

        public Object getAddedObject() {
            return updateType == ADD ? object : null;
        }

        public Object getRemovedObject() {
            return updateType == REMOVE ? object : null;
        }

        @Override
        public String toString() {
            return propertyName + (updateType == ADD ? " added " + object : updateType == REMOVE ? " removed " + object : " changed");
        }
    }
}
