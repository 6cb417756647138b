/* Stand-in for WebLogic Server's partition and resource group life-cycle runtimes (host, not part of this project):
   start, shut down and restart a partition of the running server, or one of its resource groups. */
package weblogic.management.internal;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import weblogic.management.PartitionLifeCycleException;
import weblogic.management.configuration.TargetMBean;
import weblogic.management.runtime.PartitionLifeCycleRuntimeMBean;
import weblogic.management.runtime.PartitionLifeCycleTaskRuntimeMBean;
import weblogic.management.runtime.PartitionRuntimeMBean.State;
import weblogic.management.runtime.ResourceGroupLifeCycleRuntimeMBean;
import weblogic.management.runtime.ResourceGroupLifeCycleTaskRuntimeMBean;

/**
 * The life cycle of a partition on the (single) running server: start and boot start its partition runtime (RCM's
 * partition start), shutdown and halt stop it (the server has no sessions to wait for, so the timeout does not
 * matter), forceRestart restarts it. A resource group runs while its partition runs, unless it was shut down on its
 * own; starting it needs its partition running. Each operation returns its task.
 */
final class PartitionLifeCycle implements PartitionLifeCycleRuntimeMBean {

    private final String name;
    private final ManagementServers servers;
    private final ServerRuntime runtime;
    private final List<PartitionLifeCycleTaskRuntimeMBean> tasks = new CopyOnWriteArrayList<>();
    private final Map<String, ResourceGroupLifeCycle> resourceGroups = new ConcurrentHashMap<>();
    /** The resource groups shut down on their own while the partition runs. */
    private final Set<String> stoppedGroups = ConcurrentHashMap.newKeySet();

    PartitionLifeCycle(String name, ManagementServers servers, ServerRuntime runtime) {
        this.name = name;
        this.servers = servers;
        this.runtime = runtime;
    }

    @Override
    public String getName() {
        return name;
    }

    private PartitionRuntime partition() throws PartitionLifeCycleException {
        PartitionRuntime partition = runtime.lookupPartitionRuntime(name);
        if (partition == null) {
            throw new PartitionLifeCycleException("No partition " + name);
        }
        return partition;
    }

    @Override
    public String getState() {
        PartitionRuntime partition = runtime.lookupPartitionRuntime(name);
        return partition == null ? State.SHUTDOWN.name() : partition.getInternalState().name();
    }

    private PartitionLifeCycleTaskRuntimeMBean task(String operation, LifeCycleTask.Work work) {
        PartitionLifeCycleTaskRuntimeMBean task = new LifeCycleTask.Partition(operation, name, () -> {
            work.run();
            stoppedGroups.clear();
        });
        tasks.add(task);
        return task;
    }

    @Override
    public PartitionLifeCycleTaskRuntimeMBean start() {
        return task("start", () -> partition().start());
    }

    @Override
    public PartitionLifeCycleTaskRuntimeMBean boot() {
        return task("boot", () -> partition().start());
    }

    @Override
    public PartitionLifeCycleTaskRuntimeMBean boot(TargetMBean[] targets) {
        return boot();
    }

    @Override
    public PartitionLifeCycleTaskRuntimeMBean shutdown() {
        return task("shutdown", () -> partition().halt());
    }

    @Override
    public PartitionLifeCycleTaskRuntimeMBean shutdown(int timeout, boolean ignoreSessions) {
        return shutdown();
    }

    @Override
    public PartitionLifeCycleTaskRuntimeMBean shutdown(int timeout, boolean ignoreSessions, boolean waitForAllSessions) {
        return shutdown();
    }

    @Override
    public PartitionLifeCycleTaskRuntimeMBean halt() {
        return task("halt", () -> partition().halt());
    }

    @Override
    public PartitionLifeCycleTaskRuntimeMBean halt(TargetMBean[] targets) {
        return halt();
    }

    @Override
    public PartitionLifeCycleTaskRuntimeMBean forceRestart() {
        return task("forceRestart", () -> runtime.forceRestartPartition(partition().getName(), 0));
    }

    @Override
    public PartitionLifeCycleTaskRuntimeMBean[] getTasks() {
        return tasks.toArray(new PartitionLifeCycleTaskRuntimeMBean[0]);
    }

    @Override
    public ResourceGroupLifeCycleRuntimeMBean[] getResourceGroupLifeCycleRuntimes() {
        return servers.root().find("Partition", name) == null ? new ResourceGroupLifeCycleRuntimeMBean[0]
                : servers.root().find("Partition", name).children("ResourceGroup").stream()
                        .map(group -> lookupResourceGroupLifeCycleRuntime(group.getName()))
                        .toArray(ResourceGroupLifeCycleRuntimeMBean[]::new);
    }

    /** The life cycle of the partition's resource group, or null if it has none of that name. */
    @Override
    public ResourceGroupLifeCycleRuntimeMBean lookupResourceGroupLifeCycleRuntime(String groupName) {
        ConfigBean partition = servers.root().find("Partition", name);
        if (partition == null || partition.find("ResourceGroup", groupName) == null) {
            return null;
        }
        return resourceGroups.computeIfAbsent(groupName, ResourceGroupLifeCycle::new);
    }

    /** A resource group of the partition. */
    private final class ResourceGroupLifeCycle implements ResourceGroupLifeCycleRuntimeMBean {
        private final String group;
        private final List<ResourceGroupLifeCycleTaskRuntimeMBean> groupTasks = new CopyOnWriteArrayList<>();

        ResourceGroupLifeCycle(String group) {
            this.group = group;
        }

        @Override
        public String getName() {
            return group;
        }

        /** RUNNING while its partition runs and it was not shut down on its own, else SHUTDOWN. */
        public String getState() {
            return PartitionLifeCycle.this.getState().equals(State.RUNNING.name()) && !stoppedGroups.contains(group)
                    ? State.RUNNING.name() : State.SHUTDOWN.name();
        }

        private ResourceGroupLifeCycleTaskRuntimeMBean task(String operation, LifeCycleTask.Work work) {
            ResourceGroupLifeCycleTaskRuntimeMBean task = new LifeCycleTask.ResourceGroup(operation, group, work);
            groupTasks.add(task);
            return task;
        }

        @Override
        public ResourceGroupLifeCycleTaskRuntimeMBean start() {
            return task("start", () -> {
                if (partition().getInternalState() != State.RUNNING) {
                    throw new PartitionLifeCycleException("Partition " + name + " is " + partition().getInternalState()
                            + ": resource group " + group + " cannot start");
                }
                stoppedGroups.remove(group);
            });
        }

        @Override
        public ResourceGroupLifeCycleTaskRuntimeMBean shutdown() {
            return task("shutdown", () -> {
                if (!getState().equals(State.RUNNING.name())) {
                    throw new PartitionLifeCycleException("Resource group " + group + " of " + name + " is already SHUTDOWN");
                }
                stoppedGroups.add(group);
            });
        }

        @Override
        public ResourceGroupLifeCycleTaskRuntimeMBean shutdown(int timeout, boolean ignoreSessions) {
            return shutdown();
        }

        @Override
        public ResourceGroupLifeCycleTaskRuntimeMBean shutdown(int timeout, boolean ignoreSessions, boolean waitForAllSessions) {
            return shutdown();
        }

        @Override
        public ResourceGroupLifeCycleTaskRuntimeMBean[] getTasks() {
            return groupTasks.toArray(new ResourceGroupLifeCycleTaskRuntimeMBean[0]);
        }
    }
}
