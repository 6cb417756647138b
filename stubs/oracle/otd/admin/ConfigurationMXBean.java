/* Stand-in for Oracle Traffic Director's admin Configuration MBean interface (host, not part of this project):
   the operations the otd lifecycle plug-ins invoke on oracle.otd.admin:type=Configuration,configuration=NAME. */
package oracle.otd.admin;

import java.util.List;
import java.util.Map;

/**
 * An OTD configuration as its admin serves it. As an MXBean, each {@code Map<String, String>} travels as the
 * TabularData the plug-ins build, and the resource groups of {@link #updatePartition} as a TabularData of
 * TabularData arrays.
 */
public interface ConfigurationMXBean {

    /** Creates the partition {@code name}. */
    void createPartition(Map<String, String> properties);

    /** Deletes the partition {@code name} and its routes. */
    void deletePartition(Map<String, String> properties);

    /**
     * Sets the resource groups of {@code partition}: per resource group, one map per virtual target with
     * virtual-target, origin-server-pool, origin-servers and optionally virtual-server-host-name and uri-prefix.
     * Resource groups left out are removed.
     */
    void updatePartition(String partition, Map<String, List<Map<String, String>>> resourceGroups);

    /** Moves a resource group's virtual target from the current to the target origin-server pool and servers. */
    void migratePartition(Map<String, String> properties);

    /** Adds origin servers ("host:port,host:port") to the pool of each cluster. */
    void scaleUp(Map<String, String> servers);

    /** Removes origin servers ("host:port,host:port") from the pool of each cluster. */
    void scaleDown(Map<String, String> servers);

    /** Marks the origin server {@code host}:{@code port} draining (start-quiesce) or drained (end-quiesce). */
    void quiesceManagedServer(Map<String, String> properties);

    String[] listPartitions();
}
