/* Stand-in for WebLogic Server's server runtime and runtime access (host, not part of this project): the running
   server with a partition runtime per partition of the domain. */
package weblogic.management.internal;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import weblogic.management.PartitionLifeCycleException;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.provider.RuntimeAccess;
import weblogic.management.runtime.ClusterRuntimeMBean;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.management.runtime.PartitionRuntimeMBean.State;
import weblogic.management.runtime.ServerRuntimeMBean;

/**
 * A standalone (not clustered) server. It listens on the network (on localhost) once its MBean servers are served.
 */
public final class ServerRuntime implements ServerRuntimeMBean {

    private final String name;
    private volatile int listenPort;
    private final Map<String, PartitionRuntime> partitions = Collections.synchronizedMap(new LinkedHashMap<>());

    public ServerRuntime(String name, Collection<PartitionRuntime> partitions) {
        this.name = name;
        partitions.forEach(p -> this.partitions.put(p.getName(), p));
    }

    /** The runtime access that hands out this server and the domain. */
    public RuntimeAccess access(DomainMBean domain) {
        return new RuntimeAccess() {
            @Override
            public DomainMBean getDomain() {
                return domain;
            }

            @Override
            public ServerRuntimeMBean getServerRuntime() {
                return ServerRuntime.this;
            }
        };
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getListenAddress() {
        return "localhost";
    }

    /** The port the server's MBean servers are served on, 0 if none. */
    @Override
    public int getListenPort() {
        return listenPort;
    }

    void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }

    @Override
    public String getURL(String protocol) {
        return protocol + "://" + getListenAddress() + ":" + getListenPort();
    }

    @Override
    public ClusterRuntimeMBean getClusterRuntime() {
        return null;
    }

    @Override
    public PartitionRuntimeMBean[] getPartitionRuntimes() {
        return partitions.values().toArray(new PartitionRuntimeMBean[0]);
    }

    @Override
    public PartitionRuntime lookupPartitionRuntime(String name) {
        return partitions.get(name);
    }

    /** Adds a partition of an activated configuration, or (runtime null) drops one. */
    public void putPartitionRuntime(String name, PartitionRuntime runtime) {
        if (runtime == null) {
            partitions.remove(name);
        } else {
            partitions.put(name, runtime);
        }
    }

    /** Halts the partition, waits {@code delay} milliseconds, then starts it again; returns once it is running. */
    @Override
    public void forceRestartPartition(String partitionName, long delay) throws PartitionLifeCycleException {
        PartitionRuntime partition = lookupPartitionRuntime(partitionName);
        if (partition == null) {
            throw new PartitionLifeCycleException("No partition " + partitionName);
        }
        if (partition.getInternalState() != State.SHUTDOWN) {
            partition.halt();
        }
        System.out.println("<Partition> " + partitionName + " restarts in " + delay + " ms");
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PartitionLifeCycleException("Restart of " + partitionName + " interrupted", e);
        }
        partition.start();
    }
}
