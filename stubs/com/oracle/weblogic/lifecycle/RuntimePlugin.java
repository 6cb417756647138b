/* Stand-in for the WebLogic lifecycle manager's com.oracle.weblogic.lifecycle.RuntimePlugin (host API, not part of this project). */
package com.oracle.weblogic.lifecycle;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Properties;

import org.jvnet.hk2.annotations.Contract;

/**
 * Acts on the runtimes of one runtime type. Implementations are HK2 services named by the runtime
 * type (e.g. {@code @Service(name = "otd")}).
 */
@Contract
public abstract class RuntimePlugin {

    private static final int CONNECT_TIMEOUT_MILLIS = 2000;

    public abstract void create(String runtimeName, LifecycleContext ctx) throws LifecycleException;

    public abstract void delete(String runtimeName, LifecycleContext ctx) throws LifecycleException;

    public abstract void update(String runtimeName, LifecycleContext ctx) throws LifecycleException;

    public abstract LifecycleTask start(String runtimeName, String phase, LifecycleContext ctx)
            throws LifecycleException;

    public abstract LifecycleTask quiesce(String runtimeName, String phase, LifecycleContext ctx)
            throws LifecycleException;

    public abstract LifecycleTask scaleUp(String runtimeName, int scaleFactor, LifecycleContext ctx)
            throws LifecycleException;

    public abstract LifecycleTask scaleDown(String runtimeName, int scaleFactor, LifecycleContext ctx)
            throws LifecycleException;

    public abstract List<LifecyclePartition> getPartitions(String runtimeName) throws LifecycleException;

    /**
     * Tells whether the runtime is up. Unless a plug-in knows better, the runtime is running when
     * its "hostname" and "port" accept a connection.
     */
    public boolean isRunning(LifecycleRuntime runtime) throws LifecycleException {
        Properties props = runtime.getRuntimeProperties();
        String hostname = props == null ? null : props.getProperty("hostname");
        String port = props == null ? null : props.getProperty("port");
        if (hostname == null || port == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(hostname, Integer.decode(port)), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
