package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.spi.RCMEvent;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceListener;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.util.Objects;

/**
 * The listener RCM itself adds to a partition's RCM resource context, with eager tracking, for each resource
 * type no JDK meter backs (CPU utilization). Like any SPI listener of such a type it makes the partition's
 * resource domain for the type exist (shared counter), so that its timer task samples the usage from partition
 * start on, whether or not a resource manager asks for the resource; RCMStartupService removes it when the
 * partition stops. The usage it is told is only traced. Two listeners are equal for the same type and partition.
 */
public class RCMResourceListenerImpl implements RCMResourceListener {

    private final RCMResourceType resourceType;
    private final String partitionName;

    public RCMResourceListenerImpl(RCMResourceType resourceType, String partitionName) {
        this.resourceType = resourceType;
        this.partitionName = partitionName;
    }

    @Override
    public void usageNotification(RCMEvent event) {
        if (RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("[RCMResourceListenerImpl]::[PartitionName = " + partitionName + "]::[" + resourceType + "] usage "
                    + event.getPreviousUsage() + " -> " + event.getCurrentAmount() + " (" + event.getResourceAccuracy() + ")");
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RCMResourceListenerImpl)) {
            return false;
        }
        RCMResourceListenerImpl other = (RCMResourceListenerImpl) obj;
        return Objects.equals(resourceType, other.resourceType) && Objects.equals(partitionName, other.partitionName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceType, partitionName);
    }

    @Override
    public String toString() {
        return "RCMResourceListenerImpl[" + resourceType + ", " + partitionName + "]";
    }
}
