/* Stand-in for WebLogic Server's weblogic.management.runtime.ResourceManagerRuntimeMBean (host API, not part of this project). */
package weblogic.management.runtime;

/**
 * The runtime of a partition's resource manager: one resource runtime per metered resource.
 */
public interface ResourceManagerRuntimeMBean extends RuntimeMBean {

    ResourceRuntimeMBean[] getResourceRuntimes();

    ResourceRuntimeMBean lookupResourceRuntime(String name);

    void addResourceRuntime(ResourceRuntimeMBean resourceRuntime);

    void removeResourceRuntime(ResourceRuntimeMBean resourceRuntime);
}
