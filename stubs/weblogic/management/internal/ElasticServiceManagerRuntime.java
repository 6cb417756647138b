/* Stand-in for WebLogic Server's elastic service manager runtime (host, not part of this project): scales a dynamic
   cluster up and down by starting and shutting down its dynamic servers. */
package weblogic.management.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weblogic.management.runtime.ElasticServiceManagerRuntimeMBean;
import weblogic.management.runtime.ScalingTaskRuntimeMBean;
import weblogic.management.runtime.ServerLifeCycleTaskRuntimeMBean;

/**
 * Scaling up starts the first shut-down dynamic servers of the cluster, scaling down shuts down its last running ones;
 * each returns a task whose sub-tasks are the servers' start or shutdown tasks. A cluster without that many servers to
 * scale is refused.
 */
public final class ElasticServiceManagerRuntime implements ElasticServiceManagerRuntimeMBean {

    /** The dynamic servers of each dynamic cluster, in their order. */
    private final Map<String, List<ServerLifeCycleRuntime>> clusters;

    ElasticServiceManagerRuntime(Map<String, List<ServerLifeCycleRuntime>> clusters) {
        this.clusters = clusters;
    }

    @Override
    public String getName() {
        return "ElasticServiceManager";
    }

    @Override
    public ScalingTaskRuntimeMBean scaleUp(String clusterName, int scaleFactor) {
        return scale("scaleUp", clusterName, scaleFactor, "SHUTDOWN");
    }

    @Override
    public ScalingTaskRuntimeMBean scaleDown(String clusterName, int scaleFactor) {
        return scale("scaleDown", clusterName, scaleFactor, "RUNNING");
    }

    private synchronized ScalingTaskRuntimeMBean scale(String type, String clusterName, int scaleFactor, String state) {
        if (!clusters.containsKey(clusterName)) {
            throw new IllegalArgumentException("No dynamic cluster " + clusterName);
        }
        List<ServerLifeCycleRuntime> servers = new ArrayList<>();
        for (ServerLifeCycleRuntime server : clusters.get(clusterName)) {
            if (server.getState().equals(state)) {
                servers.add(type.equals("scaleUp") ? servers.size() : 0, server);
            }
        }
        if (scaleFactor < 1 || servers.size() < scaleFactor) {
            throw new IllegalArgumentException("Cannot " + type + " cluster " + clusterName + " by " + scaleFactor + ": "
                    + servers.size() + " dynamic server(s) are " + state);
        }
        List<ServerLifeCycleRuntime> scaled = servers.subList(0, scaleFactor);
        ScalingTask task = new ScalingTask(type, clusterName, scaled.stream().map(ServerLifeCycleRuntime::getName).toArray(String[]::new));
        List<ServerLifeCycleTaskRuntimeMBean> steps = new ArrayList<>();
        for (ServerLifeCycleRuntime server : scaled) {
            steps.add(type.equals("scaleUp") ? server.start() : server.shutdown());
            task.addSubTask(steps.get(steps.size() - 1));
        }
        task.run(t -> {
            for (ServerLifeCycleTaskRuntimeMBean step : steps) {
                ((TaskRuntime) step).join();
                if (step.getError() != null) {
                    throw step.getError();
                }
            }
        });
        return task;
    }

    /** A scaling task of a cluster. */
    private static final class ScalingTask extends TaskRuntime implements ScalingTaskRuntimeMBean {

        private final String scalingType;
        private final String clusterName;
        private final String[] instances;

        ScalingTask(String scalingType, String clusterName, String[] instances) {
            super(scalingType);
            this.scalingType = scalingType;
            this.clusterName = clusterName;
            this.instances = instances;
        }

        @Override
        public String getScalingType() {
            return scalingType;
        }

        @Override
        public String getClusterName() {
            return clusterName;
        }

        @Override
        public boolean isSuccess() {
            return getStatus().equals("TASK COMPLETED");
        }

        @Override
        public String[] getScaledInstanceNames() {
            return instances.clone();
        }
    }
}
