/* Stand-in for WebLogic Server's weblogic.management.configuration.ResourceManagementMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * The domain's resource managers, which partitions may refer to.
 */
public interface ResourceManagementMBean extends ConfigurationMBean {

    ResourceManagerMBean[] getResourceManagers();
}
