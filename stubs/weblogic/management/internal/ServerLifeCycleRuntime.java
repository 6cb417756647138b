/* Stand-in for WebLogic Server's server life-cycle runtime and a managed server (host, not part of this project): a
   managed server of the domain that starts and shuts down, listening on its port while it runs. */
package weblogic.management.internal;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import com.sun.net.httpserver.HttpServer;

import weblogic.management.PartitionLifeCycleException;
import weblogic.management.runtime.ClusterRuntimeMBean;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.management.runtime.ServerLifeCycleRuntimeMBean;
import weblogic.management.runtime.ServerLifeCycleTaskRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

/**
 * The life cycle of a managed server, state SHUTDOWN, STARTING, RUNNING or SHUTTING_DOWN. Starting binds its listen
 * port (retrying while another process holds it, until the start is cancelled) and serves {@code GET /weblogic/ready}
 * there: 200 for the server, and under a virtual target's URI prefix 200 once that target's partition runs (503
 * before, 404 for an unknown prefix). A running server has a {@link ServerRuntimeMBean}; shutting down closes the port.
 */
public final class ServerLifeCycleRuntime implements ServerLifeCycleRuntimeMBean {

    private final String name;
    private final String listenAddress;
    private final int listenPort;
    private final String clusterName;
    /** Tells for a server and a URI prefix whether the partition served there runs (null: none is served there). */
    private final BiFunction<String, String, Boolean> partitionReady;
    private final List<ServerLifeCycleTaskRuntimeMBean> tasks = new CopyOnWriteArrayList<>();
    private volatile String state = "SHUTDOWN";
    private volatile HttpServer http;
    private volatile Runtime runtime;

    ServerLifeCycleRuntime(String name, String listenAddress, int listenPort, String clusterName,
            BiFunction<String, String, Boolean> partitionReady) {
        this.name = name;
        this.listenAddress = listenAddress == null || listenAddress.isEmpty() ? "localhost" : listenAddress;
        this.listenPort = listenPort;
        this.clusterName = clusterName;
        this.partitionReady = partitionReady;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getState() {
        return state;
    }

    String getClusterName() {
        return clusterName;
    }

    /** The runtime of the running server, or null. */
    ServerRuntimeMBean getServerRuntime() {
        return runtime;
    }

    @Override
    public ServerLifeCycleTaskRuntimeMBean[] getTasks() {
        return tasks.toArray(new ServerLifeCycleTaskRuntimeMBean[0]);
    }

    @Override
    public synchronized ServerLifeCycleTaskRuntimeMBean start() {
        if (!state.equals("SHUTDOWN")) {
            throw new IllegalStateException("Server " + name + " is " + state + ", not SHUTDOWN");
        }
        state = "STARTING";
        return task("start", task -> {
            try {
                HttpServer server = bind();
                server.createContext("/", exchange -> {
                    String path = exchange.getRequestURI().getPath();
                    Boolean ready = !path.endsWith("/weblogic/ready") ? null : path.equals("/weblogic/ready") ? Boolean.TRUE
                            : partitionReady.apply(name, path.substring(0, path.length() - "/weblogic/ready".length()));
                    exchange.sendResponseHeaders(ready == null ? 404 : ready ? 200 : 503, -1);
                    exchange.close();
                });
                server.start();
                http = server;
                runtime = new Runtime();
                state = "RUNNING";
                System.out.println("<Server> " + name + " is RUNNING on " + runtime.getURL("http"));
            } finally {
                if (!state.equals("RUNNING")) {
                    state = "SHUTDOWN";
                }
            }
        });
    }

    /** Binds the listen port, retrying every 100 ms while it is in use, until the task is cancelled. */
    private HttpServer bind() throws IOException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress(listenAddress, listenPort), 0);
            } catch (BindException e) {
                if (attempt == 0) {
                    System.out.println("<Server> " + name + ": port " + listenPort + " is in use, retrying");
                }
                Thread.sleep(100);
            }
        }
    }

    @Override
    public synchronized ServerLifeCycleTaskRuntimeMBean shutdown() {
        if (!state.equals("RUNNING")) {
            throw new IllegalStateException("Server " + name + " is " + state + ", not RUNNING");
        }
        state = "SHUTTING_DOWN";
        return task("shutdown", task -> halt());
    }

    /** Stops the server at once (as the domain stops): a start still binding is cancelled, its port is closed. */
    synchronized void halt() {
        if (state.equals("STARTING")) {
            tasks.forEach(ServerLifeCycleTaskRuntimeMBean::cancel);
        }
        if (http != null) {
            http.stop(0);
            http = null;
            runtime = null;
            System.out.println("<Server> " + name + " is SHUTDOWN");
        }
        state = "SHUTDOWN";
    }

    private ServerLifeCycleTaskRuntimeMBean task(String operation, TaskRuntime.Work work) {
        Task task = new Task(operation);
        tasks.add(task);
        task.run(work);
        return task;
    }

    /** A start or shutdown task of this server. */
    private final class Task extends TaskRuntime implements ServerLifeCycleTaskRuntimeMBean {

        Task(String operation) {
            super(operation);
        }

        @Override
        public String getServerName() {
            return name;
        }
    }

    /** The running server. */
    private final class Runtime implements ServerRuntimeMBean {

        private final ClusterRuntimeMBean cluster = clusterName == null ? null : () -> clusterName;

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getListenAddress() {
            return listenAddress;
        }

        @Override
        public int getListenPort() {
            return listenPort;
        }

        @Override
        public String getURL(String protocol) {
            return protocol + "://" + listenAddress + ":" + listenPort;
        }

        @Override
        public ClusterRuntimeMBean getClusterRuntime() {
            return cluster;
        }

        /** Partitions run on the administration server here. */
        @Override
        public PartitionRuntimeMBean[] getPartitionRuntimes() {
            return new PartitionRuntimeMBean[0];
        }

        @Override
        public PartitionRuntimeMBean lookupPartitionRuntime(String partitionName) {
            return null;
        }

        @Override
        public void forceRestartPartition(String partitionName, long delay) throws PartitionLifeCycleException {
            throw new PartitionLifeCycleException("No partition " + partitionName + " on " + name);
        }
    }
}
