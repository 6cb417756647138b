/* Stand-in for WebLogic Server's weblogic.management.configuration.DomainMBean (host API, not part of this project): the root of the domain configuration. */
package weblogic.management.configuration;

import javax.management.ObjectName;

/**
 * The domain: root of the configuration tree.
 */
public interface DomainMBean extends ConfigurationMBean {

    ObjectName getObjectName();

    PartitionMBean[] getPartitions();

    PartitionMBean lookupPartition(String name);

    ServerMBean lookupServer(String name);

    ClusterMBean lookupCluster(String name);

    TargetMBean lookupTarget(String name);

    LifecycleManagerConfigMBean getLifecycleManagerConfig();

    RestfulManagementServicesMBean getRestfulManagementServices();

    ResourceManagementMBean getResourceManagement();
}
