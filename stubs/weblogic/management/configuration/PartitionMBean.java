/* Stand-in for WebLogic Server's weblogic.management.configuration.PartitionMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * A partition of the domain.
 */
public interface PartitionMBean extends ConfigurationMBean {

    String getPartitionID();

    ResourceGroupMBean[] getResourceGroups();

    /** The partition's own resource manager, or null. */
    ResourceManagerMBean getResourceManager();

    /** The domain-level resource manager the partition refers to, or null. */
    ResourceManagerMBean getResourceManagerRef();

    boolean isEagerTrackingOfResourceMetricsEnabled();
}
