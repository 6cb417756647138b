/* Stand-in for Oracle Traffic Director's admin (host, not part of this project): one OTD configuration with its
   partitions, their routes (per resource group and virtual target) and the origin-server pools they route to. */
package oracle.otd.admin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * The state of an OTD configuration, changed through {@link ConfigurationMXBean}. A partition holds, per resource
 * group, one route per virtual target; a route leads to an origin-server pool, whose origin servers are active,
 * draining or drained. A pool that no route leads to any more is dropped.
 */
public final class Configuration implements ConfigurationMXBean {

    private final String name;
    /** Partition, resource group, its routes. */
    private final Map<String, Map<String, List<Route>>> partitions = new TreeMap<>();
    /** Pool, origin server ("host:port"), its state. */
    private final Map<String, Map<String, String>> pools = new TreeMap<>();

    private record Route(String virtualTarget, String hostNames, String uriPrefix, String pool) {
    }

    public Configuration(String name) {
        this.name = name;
    }

    /** @return the name OTD's admin serves this configuration under */
    public ObjectName objectName() throws MalformedObjectNameException {
        return new ObjectName("oracle.otd.admin:type=Configuration,configuration=" + name);
    }

    @Override
    public synchronized void createPartition(Map<String, String> properties) {
        if (partitions.putIfAbsent(properties.get("name"), new TreeMap<>()) != null) {
            throw new IllegalArgumentException("Partition " + properties.get("name") + " already exists in configuration " + name);
        }
    }

    @Override
    public synchronized void deletePartition(Map<String, String> properties) {
        partition(properties.get("name"));
        partitions.remove(properties.get("name"));
        dropUnusedPools();
    }

    @Override
    public synchronized void updatePartition(String partition, Map<String, List<Map<String, String>>> resourceGroups) {
        Map<String, List<Route>> groups = partition(partition);
        Map<String, List<Route>> updated = new TreeMap<>();
        resourceGroups.forEach((group, targets) -> {
            List<Route> routes = new ArrayList<>();
            for (Map<String, String> target : targets) {
                String virtualTarget = target.get("virtual-target");
                Route old = groups.getOrDefault(group, List.of()).stream()
                        .filter(r -> r.virtualTarget().equals(virtualTarget)).findFirst().orElse(new Route(null, null, null, null));
                String pool = target.getOrDefault("origin-server-pool", virtualTarget);
                routes.add(new Route(virtualTarget, target.containsKey("virtual-server-host-name") ? target.get("virtual-server-host-name")
                        : old.hostNames(), target.containsKey("uri-prefix") ? target.get("uri-prefix") : old.uriPrefix(), pool));
                setServers(pool, target.get("origin-servers"));
            }
            updated.put(group, routes);
        });
        groups.clear();
        groups.putAll(updated);
        dropUnusedPools();
    }

    @Override
    public synchronized void migratePartition(Map<String, String> properties) {
        String group = properties.get("resource-group");
        List<Route> routes = partition(properties.get("name")).get(group);
        String target = properties.get("target-origin-server-pool");
        for (int i = 0; routes != null && i < routes.size(); i++) {
            Route route = routes.get(i);
            if (route.virtualTarget().equals(properties.get("virtual-target"))) {
                if (!route.pool().equals(properties.get("current-origin-server-pool")) && !route.pool().equals(target)) {
                    throw new IllegalArgumentException("Resource group " + group + " is routed to pool " + route.pool() + ", not "
                            + properties.get("current-origin-server-pool"));
                }
                routes.set(i, new Route(route.virtualTarget(), route.hostNames(), route.uriPrefix(), target));
                setServers(target, properties.get("target-origin-servers"));
                dropUnusedPools();
                return;
            }
        }
        throw new IllegalArgumentException("Partition " + properties.get("name") + " has no resource group " + group
                + " on virtual target " + properties.get("virtual-target"));
    }

    @Override
    public synchronized void scaleUp(Map<String, String> servers) {
        servers.forEach((cluster, list) -> split(list).forEach(server -> pool(cluster).put(server, "active")));
    }

    @Override
    public synchronized void scaleDown(Map<String, String> servers) {
        servers.forEach((cluster, list) -> split(list).forEach(server -> {
            if (pool(cluster).remove(server) == null) {
                throw new IllegalArgumentException("Pool " + cluster + " has no origin server " + server);
            }
        }));
    }

    @Override
    public synchronized void quiesceManagedServer(Map<String, String> properties) {
        String server = properties.get("host") + ":" + properties.get("port");
        String state = switch (properties.get("phase")) {
            case "start-quiesce" -> "draining";
            case "end-quiesce" -> "drained";
            default -> throw new IllegalArgumentException("Unknown quiesce phase " + properties.get("phase"));
        };
        List<Map<String, String>> found = pools.values().stream().filter(p -> p.containsKey(server)).toList();
        if (found.isEmpty()) {
            throw new IllegalArgumentException("No origin server " + server + " in configuration " + name);
        }
        found.forEach(pool -> pool.put(server, state));
    }

    @Override
    public synchronized String[] listPartitions() {
        return partitions.keySet().toArray(new String[0]);
    }

    /** Prints the partitions with their routes, and the pools with their origin servers. */
    public synchronized void print(PrintStream out) {
        out.println("OTD configuration " + name + ": " + partitions.size() + " partition(s)");
        partitions.forEach((partition, groups) -> {
            out.println("  Partition " + partition);
            groups.forEach((group, routes) -> routes.forEach(r -> out.println("    Resource group " + group + ": virtual target "
                    + r.virtualTarget() + ", host names " + r.hostNames() + ", URI prefix " + r.uriPrefix() + ", pool " + r.pool())));
        });
        pools.forEach((pool, servers) -> out.println("  Origin-server pool " + pool + ": " + servers));
    }

    private Map<String, List<Route>> partition(String partition) {
        Map<String, List<Route>> groups = partitions.get(partition);
        if (groups == null) {
            throw new IllegalArgumentException("No partition " + partition + " in configuration " + name);
        }
        return groups;
    }

    private Map<String, String> pool(String pool) {
        Map<String, String> servers = pools.get(pool);
        if (servers == null) {
            throw new IllegalArgumentException("No origin-server pool " + pool + " in configuration " + name);
        }
        return servers;
    }

    /** Makes {@code list} the origin servers of {@code pool}, keeping the state of those it had. */
    private void setServers(String pool, String list) {
        Map<String, String> old = pools.getOrDefault(pool, Map.of());
        Map<String, String> servers = new LinkedHashMap<>();
        split(list).forEach(server -> servers.put(server, old.getOrDefault(server, "active")));
        pools.put(pool, servers);
    }

    private void dropUnusedPools() {
        pools.keySet().removeIf(pool -> partitions.values().stream().flatMap(groups -> groups.values().stream())
                .flatMap(List::stream).noneMatch(route -> route.pool().equals(pool)));
    }

    private static List<String> split(String list) {
        return list == null || list.isBlank() ? List.of() : Arrays.asList(list.trim().split("\\s*,\\s*"));
    }
}
