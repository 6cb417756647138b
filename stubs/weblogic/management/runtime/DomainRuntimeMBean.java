/* Stand-in for WebLogic Server's weblogic.management.runtime.DomainRuntimeMBean (host API, not part of this project): the root of the domain runtime tree. */
package weblogic.management.runtime;

/**
 * The domain's runtime root on the administration server.
 */
public interface DomainRuntimeMBean extends RuntimeMBean {

    EditSessionConfigurationManagerMBean getEditSessionConfigurationManager();

    ServerLifeCycleRuntimeMBean[] getServerLifeCycleRuntimes();

    ServerLifeCycleRuntimeMBean lookupServerLifeCycleRuntime(String serverName);

    ElasticServiceManagerRuntimeMBean getElasticServiceManagerRuntime();

    DomainPartitionRuntimeMBean lookupDomainPartitionRuntime(String partitionName);
}
