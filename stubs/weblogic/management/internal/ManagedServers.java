/* Stand-in for WebLogic Server's managed servers as the administration server knows them (host, not part of this
   project): the life cycles of the domain's managed servers, the dynamic servers of its dynamic clusters and the
   elastic service manager that scales them. */
package weblogic.management.internal;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.management.runtime.ServerLifeCycleRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

/**
 * The managed servers of a domain, all SHUTDOWN at first. As in WebLogic's runtime configuration tree, each dynamic
 * cluster's dynamic servers are added to the domain as servers: a cluster's {@code dynamic-servers} name a
 * {@code server-template} and a {@code maximum-dynamic-server-count}; server N (from 1) is named
 * {@code server-name-prefix} + N and listens on the template's listen port + N, on the template's machine.
 */
public final class ManagedServers {

    private final ConfigBean domain;
    private final Map<String, ServerLifeCycleRuntime> servers = new LinkedHashMap<>();
    private final ElasticServiceManagerRuntime elasticServiceManager;

    public ManagedServers(DomainMBean domainConfiguration, String adminServerName) {
        domain = (ConfigBean) Proxy.getInvocationHandler(domainConfiguration);
        Map<String, List<ServerLifeCycleRuntime>> dynamicClusters = new LinkedHashMap<>();
        synchronized (domain) {
            for (ConfigBean cluster : domain.children("Cluster")) {
                for (ConfigBean dynamic : cluster.children("DynamicServers")) {
                    ConfigBean template = domain.find("ServerTemplate", dynamic.attributes.get("ServerTemplate"));
                    String prefix = dynamic.attributes.getOrDefault("ServerNamePrefix", cluster.getName() + "-");
                    int count = (Integer) ConfigBean.convert(dynamic.attributes.get("MaximumDynamicServerCount"), int.class);
                    dynamicClusters.put(cluster.getName(), new ArrayList<>());
                    for (int n = 1; n <= count; n++) {
                        ConfigBean server = new ConfigBean("Server", null);
                        server.attributes.putAll(template.attributes);
                        server.attributes.put("Name", prefix + n);
                        server.attributes.put("ListenPort", String.valueOf(Integer.parseInt(template.attributes.get("ListenPort")) + n));
                        server.attributes.put("Cluster", cluster.getName());
                        domain.addChild(server);
                    }
                }
            }
            for (ConfigBean server : domain.children("Server")) {
                if (!server.getName().equals(adminServerName)) {
                    Map<String, String> a = server.attributes;
                    ServerLifeCycleRuntime runtime = new ServerLifeCycleRuntime(server.getName(), a.get("ListenAddress"),
                            Integer.parseInt(a.get("ListenPort")), a.get("Cluster"), this::isPartitionReady);
                    servers.put(server.getName(), runtime);
                    if (dynamicClusters.containsKey(a.get("Cluster"))) {
                        dynamicClusters.get(a.get("Cluster")).add(runtime);
                    }
                }
            }
        }
        elasticServiceManager = new ElasticServiceManagerRuntime(dynamicClusters);
    }

    public ServerLifeCycleRuntimeMBean[] getServerLifeCycleRuntimes() {
        return servers.values().toArray(new ServerLifeCycleRuntimeMBean[0]);
    }

    /** The life cycle of the named managed server, or null. */
    public ServerLifeCycleRuntimeMBean lookupServerLifeCycleRuntime(String name) {
        return servers.get(name);
    }

    /** The runtimes of the running managed servers. */
    public ServerRuntimeMBean[] getServerRuntimes() {
        return servers.values().stream().map(ServerLifeCycleRuntime::getServerRuntime).filter(r -> r != null)
                .toArray(ServerRuntimeMBean[]::new);
    }

    /** The runtime of the named managed server, or null if it does not run. */
    public ServerRuntimeMBean lookupServerRuntime(String name) {
        ServerLifeCycleRuntime server = servers.get(name);
        return server == null ? null : server.getServerRuntime();
    }

    public ElasticServiceManagerRuntime getElasticServiceManagerRuntime() {
        return elasticServiceManager;
    }

    /** Stops every managed server (as the domain shuts down). */
    public void shutdown() {
        servers.values().forEach(ServerLifeCycleRuntime::halt);
    }

    /**
     * Whether the partition served on a server under a virtual target's URI prefix runs: the virtual target with that
     * {@code uri-prefix} and the server (or its cluster) as {@code target}, named as {@code target} by one of the partition's resource
     * groups (or, for a group without targets, as the partition's {@code default-target}). Null if no partition is
     * served there.
     */
    private Boolean isPartitionReady(String serverName, String uriPrefix) {
        synchronized (domain) {
            for (ConfigBean target : domain.children("VirtualTarget")) {
                List<String> on = names(target.attributes.get("Target"));
                if (uriPrefix.equals(target.attributes.get("UriPrefix"))
                        && (on.contains(serverName) || on.contains(servers.get(serverName).getClusterName()))) {
                    for (ConfigBean partition : domain.children("Partition")) {
                        for (ConfigBean group : partition.children("ResourceGroup")) {
                            String targets = group.attributes.get("Target");
                            if (names(targets == null || targets.isEmpty() ? partition.attributes.get("DefaultTarget") : targets)
                                    .contains(target.getName())) {
                                PartitionRuntimeMBean runtime = ManagementService.getRuntimeAccess(null).getServerRuntime()
                                        .lookupPartitionRuntime(partition.getName());
                                return runtime != null && runtime.getInternalState() == PartitionRuntimeMBean.State.RUNNING;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private static List<String> names(String list) {
        return list == null ? List.of() : Arrays.asList(list.trim().split("\\s*,\\s*"));
    }
}
