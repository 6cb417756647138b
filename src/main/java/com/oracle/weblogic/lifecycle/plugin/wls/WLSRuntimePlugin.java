/*
 * Maps lifecycle operations for the "wls" runtime type onto WebLogic domain runtime MBeans over
 * JMX: starting and shutting down managed servers, scaling clusters, syncing and listing
 * partitions, and checking reachability. Most operations follow the same path: resolve the
 * LifecycleRuntime by name through runtimeManager, open a connector to the domain runtime MBean
 * server through wlshelper, proxy the DomainRuntimeServiceMBean, act on it, and close the
 * connector in a finally block. start and quiesce read "managedserver" and "source" from the
 * context properties. A "wls" source (and, for quiesce, "elasticity") only gathers server details
 * instead of starting or stopping the server. Asynchronous WebLogic operations are returned as
 * LifecycleTaskImpl objects tagged "wls", carrying operation and task name properties; update and
 * delete are unsupported.
 */
package com.oracle.weblogic.lifecycle.plugin.wls;

import com.oracle.weblogic.lifecycle.LifecycleContext;
import com.oracle.weblogic.lifecycle.LifecycleException;
import com.oracle.weblogic.lifecycle.LifecycleManager;
import com.oracle.weblogic.lifecycle.LifecyclePartition;
import com.oracle.weblogic.lifecycle.LifecycleRuntime;
import com.oracle.weblogic.lifecycle.LifecycleTask;
import com.oracle.weblogic.lifecycle.QuiesceContextPlugin;
import com.oracle.weblogic.lifecycle.RuntimeManager;
import com.oracle.weblogic.lifecycle.RuntimePlugin;
import com.oracle.weblogic.lifecycle.core.LifecycleUtils;

import java.io.IOException;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.inject.Inject;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.jvnet.hk2.annotations.Service;

import weblogic.management.configuration.ClusterMBean;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.MachineMBean;
import weblogic.management.configuration.NodeManagerMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.jmx.MBeanServerInvocationHandler;
import weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean;
import weblogic.management.runtime.DomainRuntimeMBean;
import weblogic.management.runtime.ElasticServiceManagerRuntimeMBean;
import weblogic.management.runtime.ScalingTaskRuntimeMBean;
import weblogic.management.runtime.ServerLifeCycleRuntimeMBean;
import weblogic.management.runtime.ServerLifeCycleTaskRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

/**
 * RuntimePlugin for {@code wls} type.
*/
@Service(name = "wls")
public class WLSRuntimePlugin extends RuntimePlugin implements QuiesceContextPlugin {

    /**
     * Map keys under which server listen address and port are stored. start reads both back from
     * wlshelper's detail map, and getServerMBeanDetails writes them into its own result map.
     */
    private static final String ADDRESS = "address";
    private static final String PORT = "port";
    /**
     * Helper that supplies and closes JMX connectors and does partition sync, cluster detail
     * lookup and the server readiness wait.
     */
    @Inject
    WLSHelper wlshelper;
    /**
     * Resolves runtime names passed to the plugin methods into LifecycleRuntime instances.
     */
    @Inject
    RuntimeManager runtimeManager;
    @Inject
    LifecycleManager lifecycleManager;

    private final static AuthenticatedSubject kernelId
            = (AuthenticatedSubject) AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

    /**
     * Shared formatter for the localized messages put into thrown LifecycleExceptions.
     */
    private static final WLSPluginMessageTextFormatter messageTextFormatter = WLSPluginMessageTextFormatter.getInstance();

    /**
     * Method to start a Managed Server, or, when the request comes from WebLogic,
     * to wait until the server is ready.
     * @param runtimeName
     * @param phase
     * @param ctx
     */
    @Override
    public LifecycleTask start(String runtimeName, String phase, LifecycleContext ctx) throws LifecycleException {
        // Both arguments must be non-null; phase is only logged and may be null.
        Objects.requireNonNull(runtimeName);
        Objects.requireNonNull(ctx);
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSRuntimePlugin.start runtimeName=" + runtimeName + "phase=" + phase);
            if ((ctx != null) && (ctx.getProperties() != null)) {
                LifecycleUtils.debug("WLSRuntimePlugin.start  context=" + ctx.getProperties().toString());
            }
        }
        // The runtime is resolved before the properties are inspected, so the lookup happens even
        // when properties are null and nothing else is done.
        LifecycleRuntime runtime = runtimeManager.getRuntime(runtimeName);
        LifecycleTask returnVal = null;
        // With a null property map the method skips all work and returns null.
        Map properties = ctx.getProperties();
        boolean wlsSource = false;
        String managedServerName = ""; //required
        if (properties != null) {
            managedServerName = (String) properties.get("managedserver");
            // A missing or empty "managedserver" is rejected before any JMX connection is opened.
            if (managedServerName == null || managedServerName.isEmpty()) {
                throw new LifecycleException(messageTextFormatter.invalidServerName(managedServerName));
            }

            String source = (String) properties.get("source");
            if (LifecycleUtils.isDebugEnabled()) {
                LifecycleUtils.debug("WLSRuntimePlugin.start source=" + source);
                LifecycleUtils.debug("WLSRuntimePlugin.start managedserver=" + managedServerName);
            }
            // Only the exact string "wls" counts as a WebLogic-originated request; an absent or
            // different source value takes the start path.
            if (source != null && source.equals("wls")) {
                wlsSource = true;
            }
            if (!wlsSource) {
                try {
                    // Yields a task for the asynchronous start, or null if the server was already
                    // running. Any failure, including a LifecycleException, is wrapped again with
                    // the same message.
                    returnVal = startManagedServer(runtime, managedServerName);
                } catch (Exception ex) {
                    throw new LifecycleException(ex.getMessage(), ex);
                }
            } else {
                // WebLogic path: every entry of the detail map is copied into the context
                // properties, overwriting existing keys. Unlike updateContext, null values are
                // copied too.
                Map map = wlshelper.getServerMBeanDetails(runtime, ctx.getProperties(), true);
                Iterator itr = map.keySet().iterator();
                Object keyObj = null;
                Object valueObj = null;
                while (itr.hasNext()) {
                    keyObj = itr.next();
                    valueObj = map.get(keyObj);
                    ctx.getProperties().put(keyObj, valueObj);
                }
                // Address and port come from the same detail map. The port is cast to Integer, so
                // any other type stored under "port" raises ClassCastException.
                wlshelper.waitForServerReady(managedServerName, (String)map.get(ADDRESS), (Integer)map.get(PORT));
            }
        }
        if (LifecycleUtils.isDebugEnabled() && (ctx != null) && (ctx.getProperties() != null)) {
            LifecycleUtils.debug("WLSRuntimePlugin.start before returning ctx=" + ctx.getProperties().toString());
        }
        // Null whenever no start task was created: null properties, a "wls" source, or a server
        // already running.
        return returnVal;
    }

    /**
     * Method to capture the attributes associated with a server and, unless
     * the request comes from WebLogic or elasticity, shut the server down.
     *
     * @param runtimeName Name of WebLogic domain instance
     * @param phase The name of the phase that is being quiesced
     * @param ctx context to quiesce
     * @throws LifecycleException if an error occurs
     */
    @Override
    public LifecycleTask quiesce(String runtimeName, String phase, LifecycleContext ctx) throws LifecycleException {
        // Same contract as start: runtimeName and ctx are required, phase is only logged.
        Objects.requireNonNull(runtimeName);
        Objects.requireNonNull(ctx);
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSRuntimePlugin.quiesce runtimeName=" + runtimeName + "phase=" + phase);
            if (ctx.getProperties() != null) {
                LifecycleUtils.debug("WLSRuntimePlugin.quiesce  context=" + ctx.getProperties().toString());
            }
        }
        LifecycleTask returnVal = null;
        boolean wlsSource = false;
        // Without a property map nothing is checked, refreshed or shut down, and null is returned.
        if (ctx.getProperties() != null) {
            String managedServerName = (String) ctx.getProperties().get("managedserver");
            if (managedServerName == null || managedServerName.isEmpty()) {
                throw new LifecycleException(messageTextFormatter.invalidServerName(managedServerName));
            }
            String source = (String) ctx.getProperties().get("source");
            if (LifecycleUtils.isDebugEnabled()) {
                LifecycleUtils.debug("WLSRuntimePlugin.quiesce managedServerName=" + managedServerName + " and source=" + source);
            }

            // The context is refreshed before the source check, so every quiesce with properties
            // ends with the server's address, port, machine, node manager, cluster and domain
            // details in ctx. updateContext opens its own JMX connection, separate from the one
            // used for shutdown.
            updateContext(runtimeName, ctx); //update ctx with the server details
            if (LifecycleUtils.isDebugEnabled()) {
                LifecycleUtils.debug(" Quiesce Context Properties : " + ctx.getProperties());
            }

            // For "wls" or "elasticity" sources the method only collects details and returns null;
            // any other source, or none, triggers an actual shutdown.
            if ("wls".equals(source) || "elasticity".equals(source)) {
                wlsSource = true;
            }
            if (!wlsSource) {
                try {
                    // The runtime is looked up again by name here; the returned task tracks the
                    // asynchronous shutdown.
                    returnVal = shutDownManagedServer(runtimeManager.getRuntime(runtimeName), managedServerName);
                } catch (Exception ex) {
                    throw new LifecycleException(ex.getMessage(), ex);
                }
            }
        }
        if (LifecycleUtils.isDebugEnabled() && (ctx.getProperties() != null)) {
            LifecycleUtils.debug("WLSRuntimePlugin.quiesce before returning ctx=" + ctx.getProperties().toString());
        }
        return returnVal;
    }

    /**
     * Fetches server details and copies only non-null values into ctx, so an attribute missing on
     * the server never erases an existing context entry. ctx.getProperties() must be non-null,
     * because getServerMBeanDetails rejects a null map with NullPointerException before its try
     * block.
     */
    public void updateContext(String runtimeName, LifecycleContext ctx) throws LifecycleException {
        /* get address and port and other parameters */
        Map map = getServerMBeanDetails(runtimeManager.getRuntime(runtimeName), ctx.getProperties());
        Iterator itr = map.keySet().iterator();
        Object keyObj = null;
        Object valueObj = null;
        while (itr.hasNext()) {
            keyObj = itr.next();
            valueObj = map.get(keyObj);
            if (valueObj != null) {
                ctx.getProperties().put(keyObj, valueObj);
            }
        }
    }

/**
 * Shuts down the named server through its ServerLifeCycleRuntimeMBean and returns a task
 * describing the shutdown. All failures propagate to quiesce, which wraps them.
 */
private LifecycleTask shutDownManagedServer(
        LifecycleRuntime runtime, String managedServerName) throws Exception {
        Objects.requireNonNull(runtime);
        Objects.requireNonNull(managedServerName);

        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSRuntimePlugin.shutDownManagedServer runtime=" + runtime.getRuntimeName() + " and managedServerName=" + managedServerName);
        }

        JMXConnector jmxc = null;

        LifecycleTask returnTaskRuntimeMBean = null;
        try {
            // Connect to the runtime
            jmxc = wlshelper.getJMXConnector(runtime, "weblogic.management.mbeanservers.domainruntime");
            MBeanServerConnection connection = wlshelper.connectToRuntime(jmxc);
            // Looks like we need to get the domainRuntimeService MBean. So, find
            // it and create a proxy
            ObjectName domainRuntimeServiceName =
                    new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME);
            DomainRuntimeServiceMBean domainRuntimeServiceMBean =
                    (DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(
                            connection, domainRuntimeServiceName);
            // Get the DomainRuntimeMBean using the proxy domainRuntimeService MBean
            DomainRuntimeMBean domainRuntimeMBean =
                    domainRuntimeServiceMBean.getDomainRuntime();
            // One lifecycle runtime exists per server known to the domain; the loop compares names
            // exactly and case-sensitively.
            ServerLifeCycleRuntimeMBean[] serverLifeCycleRuntimes =
                    domainRuntimeMBean.getServerLifeCycleRuntimes();
            boolean serverFound = false;
            ServerLifeCycleTaskRuntimeMBean serverLifeCycleTaskRuntime = null;
            for (ServerLifeCycleRuntimeMBean serverLifeCycleRuntimeMBean : serverLifeCycleRuntimes) {
                if (serverLifeCycleRuntimeMBean.getName().equals(managedServerName)) {
                    String state = serverLifeCycleRuntimeMBean.getState();
                    if (LifecycleUtils.isDebugEnabled()) {
                        LifecycleUtils.debug(" server state = " + state);
                    }
                    // A state of "SHUTDOWN" in any letter case is treated as an error rather than
                    // a no-op. The exception still passes through the finally block, so the
                    // connector is closed.
                    if (state.equalsIgnoreCase("shutdown")) {
                        throw new LifecycleException(messageTextFormatter.serverAlreadyShutDown(managedServerName));
                    }
                    try {
                        // serverFound is set only after shutdown() returns. A failing shutdown
                        // call is logged, and the exception is wrapped and rethrown, aborting the
                        // loop.
                        serverLifeCycleTaskRuntime = serverLifeCycleRuntimeMBean.shutdown();
                        serverFound = true;
                    } catch (Exception ex) {
                        WLSPluginLogger.logServerShutdownError(managedServerName, ex);
                        throw new LifecycleException(ex);
                    }
                }
            }
            // Task properties for the caller: operation "quiesce_runtime", the server name
            // reported by the task MBean, and the task MBean's name for later tracking.
            if (serverLifeCycleTaskRuntime != null) {
                String taskName = serverLifeCycleTaskRuntime.getName();
                String serverName = serverLifeCycleTaskRuntime.getServerName();
                Map properties = new HashMap();
                properties.put("operation", "quiesce_runtime");
                properties.put("servername", serverName);
                properties.put("taskname", taskName);
                this.logProperties("shutDownManagedServer", properties);
                returnTaskRuntimeMBean = new LifecycleTaskImpl(properties, "wls");
            }
            // Checked after the task is built. It is reached without a match only when no
            // lifecycle runtime had the given name.
            if (!serverFound) {
                throw new LifecycleException(messageTextFormatter.serverNotFound(managedServerName));
            }
        } finally {
            // Called even when getJMXConnector threw and jmxc is still null.
            wlshelper.closeJMXConnection(jmxc);
        }
        return returnTaskRuntimeMBean;
    }

    /**
     * Method to start a Managed Server unless it is already running.
     *
     * @param runtime Runtime service instance
     * @param managedServerName managed Server Name
     * @throws LifecycleException
     * @throws Exception
     */
    private LifecycleTask startManagedServer(LifecycleRuntime runtime, String managedServerName)
            throws Exception {
        // Mirrors shutDownManagedServer, but tolerates a server that is already running.
        Objects.requireNonNull(runtime);
        Objects.requireNonNull(managedServerName);
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSRuntimePlugin.startManagedServer runtime=" + runtime.getRuntimeName() + " and managedServerName=" + managedServerName);
        }
        LifecycleTask returnTaskRuntimeMBean = null;

        JMXConnector jmxc = null;
        try {
            jmxc = wlshelper.getJMXConnector(runtime, "weblogic.management.mbeanservers.domainruntime");
            MBeanServerConnection connection = wlshelper.connectToRuntime(jmxc);
            ObjectName domainRuntimeServiceName
                    = new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME);

            DomainRuntimeServiceMBean domainRuntimeServiceMBean
                    = (DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(
                            connection, domainRuntimeServiceName);
            DomainRuntimeMBean domainRuntimeMBean
                    = domainRuntimeServiceMBean.getDomainRuntime();
            ServerLifeCycleRuntimeMBean[] serverLifeCycleRuntimes
                    = domainRuntimeMBean.getServerLifeCycleRuntimes();
            boolean serverFound = false;
            ServerLifeCycleTaskRuntimeMBean serverLifeCycleTaskRuntime = null;
            for (ServerLifeCycleRuntimeMBean serverLifeCycleRuntimeMBean : serverLifeCycleRuntimes) {
                if (serverLifeCycleRuntimeMBean.getName().equals(managedServerName)) {
                    String state = serverLifeCycleRuntimeMBean.getState();
                    if (LifecycleUtils.isDebugEnabled()) {
                        LifecycleUtils.debug(" server state = " + state);
                    }
                    // Any state other than "running" (case-insensitive) starts the server. For
                    // example, a state of "SHUTDOWN" calls start(), while "RUNNING" only logs and
                    // leaves the task null.
                    if (!state.equalsIgnoreCase("running")) {
                        try {
                            serverLifeCycleTaskRuntime = serverLifeCycleRuntimeMBean.start();
                        } catch (Exception ex) {
                            WLSPluginLogger.logServerStartError(managedServerName, ex);
                            throw new LifecycleException(ex);
                        }
                    } else {
                        if (LifecycleUtils.isDebugEnabled()) {
                            LifecycleUtils.debug(managedServerName + " is already running");
                        }
                    }
                    // Set whether or not start() was called, so an already running server is not
                    // reported as missing.
                    serverFound = true;
                }
            }
            // Unlike the shutdown path, the not-found check comes before task construction.
            if (!serverFound) {
                throw new LifecycleException(messageTextFormatter.serverNotFound(managedServerName));
            }
            if (serverLifeCycleTaskRuntime != null) {
                String taskName = serverLifeCycleTaskRuntime.getName();
                String serverName = serverLifeCycleTaskRuntime.getServerName();
                Map properties = new HashMap();
                // operation "start_runtime" distinguishes this task from the "quiesce_runtime"
                // task built by shutdown.
                properties.put("operation", "start_runtime");
                properties.put("servername", serverName);
                properties.put("taskname", taskName);
                this.logProperties("startManagedServer", properties);
                returnTaskRuntimeMBean = new LifecycleTaskImpl(properties, "wls");

            }

        } finally {
            wlshelper.closeJMXConnection(jmxc);
        }
        return returnTaskRuntimeMBean;
    }

    /**
     * Debug-only dump that writes two log lines per entry, key then value, prefixed with the
     * calling method's name.
     */
    private void logProperties(final String methodName, Map properties) {
        if (LifecycleUtils.isDebugEnabled()) {
            final String prefix = "WLSRuntimePlugin:" + methodName;
            Iterator itr = properties.keySet().iterator();
            Object keyObj = null;
            Object valueObj = null;
            while (itr.hasNext()) {
                keyObj = itr.next();
                valueObj = properties.get(keyObj);
                LifecycleUtils.debug(prefix + " properties key= " + keyObj);
                LifecycleUtils.debug(prefix + " properties val=" + valueObj);
            }
        }
    }

    /**
     * Unsupported. Throws an unchecked exception, not a LifecycleException.
     */
    @Override
    public void update(String runtimeName, LifecycleContext ctx)
            throws LifecycleException {
        throw new UnsupportedOperationException();
    }

    /**
     * Validates arguments, logs, and delegates to performScaling with operation "scaleDown".
     * nodeCount is passed on unchecked.
     */
    @Override
    public LifecycleTask scaleDown(
            String runtimeName, int nodeCount, LifecycleContext ctx) throws LifecycleException {

        Objects.requireNonNull(runtimeName);
        Objects.requireNonNull(ctx);
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSRuntimePlugin.scaleDown runtimeName=" + runtimeName + " , scaleFactor=" + nodeCount);
            if ((ctx != null) && (ctx.getProperties() != null)) {
                LifecycleUtils.debug("WLSRuntimePlugin.scaleDown  context=" + ctx.getProperties().toString());
            }
        }
        return performScaling("scaleDown", runtimeName, nodeCount, ctx);

    }

    /**
     * Same as scaleDown but with operation "scaleUp".
     */
    @Override
    public LifecycleTask scaleUp(
            String runtimeName, int nodeCount, LifecycleContext ctx) throws LifecycleException {
        Objects.requireNonNull(runtimeName);
        Objects.requireNonNull(ctx);
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSRuntimePlugin.scaleUp runtimeName=" + runtimeName + " , scaleFactor=" + nodeCount);
            if ((ctx != null) && (ctx.getProperties() != null)) {
                LifecycleUtils.debug("WLSRuntimePlugin.scaleUp  context=" + ctx.getProperties().toString());
            }
        }
        return performScaling("scaleUp", runtimeName, nodeCount, ctx);
    }

    /**
     * Asks the domain's ElasticServiceManagerRuntimeMBean to scale the cluster named by the
     * "clusterName" context property. The returned task describes the scaling task MBean. Every
     * exception raised inside the try, including the IllegalArgumentException for an unknown
     * operation, is wrapped in a LifecycleException.
     */
    private LifecycleTask performScaling(final String operation, final String runtimeName, int nodeCount, LifecycleContext ctx) throws LifecycleException {
        Objects.requireNonNull(runtimeName);
        Objects.requireNonNull(ctx);
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSRuntimePlugin.performScaling runtimeName=" + runtimeName + " , scaleFactor=" + nodeCount + ", operation=" + operation);
            if ((ctx != null) && (ctx.getProperties() != null)) {
                LifecycleUtils.debug("WLSRuntimePlugin.performScaling  context=" + ctx.getProperties().toString());
            }
        }

        // Resolved outside the try, so a failure in this lookup is not wrapped.
        LifecycleRuntime runtime = runtimeManager.getRuntime(runtimeName);

        JMXConnector jmxc = null;
        LifecycleTask returnTaskRuntimeMBean = null;
        try {
            // Connect to the runtime
            jmxc = wlshelper.getJMXConnector(runtime, "weblogic.management.mbeanservers.domainruntime");
            MBeanServerConnection connection = wlshelper.connectToRuntime(jmxc);
            Map propMap = ctx.getProperties();
            // A null property map fails here with NullPointerException, which is wrapped below. A
            // missing cluster name is passed as null to the scaling call.
            String clusterName = (String) propMap.get("clusterName");

            // Looks like we need to get the domainRuntimeService MBean. So, find
            // it and create a proxy
            ObjectName wlsDomainRuntimeServiceName
                    = new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME);
            DomainRuntimeServiceMBean domainRuntimeServiceMBean
                    = (DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(
                            connection, wlsDomainRuntimeServiceName);

            // Get the DomainRuntimeMBean using the proxy domainRuntimeService MBean
            DomainRuntimeMBean domainRuntimeMBean
                    = domainRuntimeServiceMBean.getDomainRuntime();

            ElasticServiceManagerRuntimeMBean elasticServiceManagerruntime
                    = domainRuntimeMBean.getElasticServiceManagerRuntime();
            ScalingTaskRuntimeMBean scalingTaskRuntimeMBean = null;
            Properties props = new Properties();
            // operation must be exactly "scaleUp" or "scaleDown"; the public scale methods pass
            // only these two.
            if ("scaleUp".equals(operation)) {
                scalingTaskRuntimeMBean = elasticServiceManagerruntime.scaleUp(clusterName, nodeCount);
            } else if ("scaleDown".equals(operation)) {
                // For scale-down, the cluster details are captured before the scaleDown call and
                // carried in the task properties.
                props.put("clusterDetails", wlshelper.getClusterDetails(runtime, clusterName));
                scalingTaskRuntimeMBean = elasticServiceManagerruntime.scaleDown(clusterName, nodeCount);

            } else {
                throw new IllegalArgumentException(
                        messageTextFormatter.invalidScalingOperation(operation));
            }
            // The operation property uses the scaling type reported by the task MBean, not the
            // method's operation string. scaleFactor is stored as a boxed Integer in the
            // Properties object.
            props.put("operation", scalingTaskRuntimeMBean.getScalingType());
            props.put("clusterName", scalingTaskRuntimeMBean.getClusterName());
            props.put("taskname", scalingTaskRuntimeMBean.getName());
            props.put("scaleFactor", nodeCount);
            returnTaskRuntimeMBean = new LifecycleTaskImpl(props, "wls");
        } catch (Exception ex) {
            // Wrapping applies to LifecycleExceptions from wlshelper too, so callers see them
            // nested one level deeper.
            throw new LifecycleException(ex);
        } finally {
            wlshelper.closeJMXConnection(jmxc);
        }
        return returnTaskRuntimeMBean;
    }

    /**
     * Connects to the domain runtime and lets handleDomain sync partitions for the runtime.
     * Nothing is returned; failures are wrapped in LifecycleException.
     */
    @Override
    public void create(String runtimeName, LifecycleContext ctx) throws LifecycleException {
        Objects.requireNonNull(runtimeName);
        Objects.requireNonNull(ctx);
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSRuntimePlugin.create runtimeName=" + runtimeName);
            if ((ctx != null) && (ctx.getProperties() != null)) {
                LifecycleUtils.debug("WLSRuntimePlugin.create  context=" + ctx.getProperties().toString());
            }
        }
        LifecycleRuntime runtime = runtimeManager.getRuntime(runtimeName);

        JMXConnector jmxc = null;

        try {
            // Connect to the runtime
            jmxc = wlshelper.getJMXConnector(runtime, "weblogic.management.mbeanservers.domainruntime");
            MBeanServerConnection connection = wlshelper.connectToRuntime(jmxc);
            // Looks like we need to get the domainRuntimeService MBean. So, find
            // it and create a proxy
            ObjectName domainRuntimeServiceName
                    = new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME);
            DomainRuntimeServiceMBean domainRuntimeServiceMBean
                    = (DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(
                            connection, domainRuntimeServiceName);
            handleDomain(runtime, connection, domainRuntimeServiceMBean);

        } catch (Exception ex) {
            throw new LifecycleException(ex);
        } finally {
            wlshelper.closeJMXConnection(jmxc);
        }
    }

    /**
     * Thin delegation to wlshelper.syncPartitions using the already open connection and proxy; the
     * caller owns and closes the connector.
     */
    private void handleDomain(LifecycleRuntime runtime, MBeanServerConnection connection,
            DomainRuntimeServiceMBean domainRuntimeServiceMBean
    ) throws InstanceNotFoundException, IOException, LifecycleException {
        wlshelper.syncPartitions(runtime, connection, domainRuntimeServiceMBean);

    }

    /**
     * Unsupported. Throws an unchecked exception, not a LifecycleException.
     */
    @Override
    public void delete(String runtimeName, LifecycleContext ctx)
            throws LifecycleException {
        throw new UnsupportedOperationException();
    }

    /**
     * Collects a server's address, port, domain, machine addresses, node manager endpoint and
     * cluster name into a new map. Live runtime values win over configured ones for address and
     * port. For example, if lookupServerRuntime succeeds, its listen address and port are kept and
     * the ServerMBean values are only logged. If it throws or returns null, the configured values
     * are used. If the server is not configured, the map holds at most the runtime address and
     * port.
     */
    private Map getServerMBeanDetails(LifecycleRuntime runtime, Map properties) throws LifecycleException {
        Objects.requireNonNull(runtime);
        Objects.requireNonNull(properties);
        JMXConnector jmxc = null;
        Map returnMap = new HashMap();

        try {
            // Connect to the runtime
            jmxc = wlshelper.getJMXConnector(runtime, "weblogic.management.mbeanservers.domainruntime");
            MBeanServerConnection connection = wlshelper.connectToRuntime(jmxc);
            String operation = (String) properties.get("operation");
            String managedServerName = (String) properties.get("managedserver");
            // A missing "managedserver" raises NullPointerException with a localized message,
            // which the catch below wraps in LifecycleException.
            Objects.requireNonNull(managedServerName, messageTextFormatter.managedServerNotSpecified());
            ObjectName domainRuntimeServiceName
                    = new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME);
            DomainRuntimeServiceMBean domainRuntimeServiceMBean
                    = (DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(
                            connection, domainRuntimeServiceName);
            DomainMBean domain = domainRuntimeServiceMBean.getDomainConfiguration();
            boolean serverRuntimeMbeanFound = false;
            // The configuration lookup result is null-checked below, so an unknown name yields a
            // map without configuration-derived entries instead of an error.
            ServerMBean serverMbean = domain.lookupServer(managedServerName);
            ServerRuntimeMBean serverRuntimeMBean = null;
            // A failing runtime lookup is only logged; the configured address and port are then
            // used instead.
            try {
                serverRuntimeMBean = domainRuntimeServiceMBean.lookupServerRuntime(managedServerName);
            } catch (Exception ex) {
                WLSPluginLogger.logServerMbeanError(managedServerName, ex);
            }
            if (serverRuntimeMBean != null) {
                serverRuntimeMbeanFound = true;
                returnMap.put(ADDRESS, serverRuntimeMBean.getListenAddress());
                returnMap.put(PORT, serverRuntimeMBean.getListenPort());
            }
            if (serverMbean != null) {

                String address = serverMbean.getListenAddress();
                int port = serverMbean.getListenPort();
                if (LifecycleUtils.isDebugEnabled()) {
                    LifecycleUtils.debug(" In WLSRuntimePlugin address =" + address);
                    LifecycleUtils.debug(" In WLSRuntimePlugin port =" + port);
                }
                if (!serverRuntimeMbeanFound) {
                    // don't replace values if found by ServerRuntime
                    returnMap.put(ADDRESS, address);
                    returnMap.put(PORT, port);
                }

                // Adds the "domain" entry, read from the server configuration MBean's parent over
                // the same connection.
                getDomainInfo(returnMap, connection, serverMbean.getObjectName());
                MachineMBean machine = serverMbean.getMachine();
                if (machine != null) {
                    String[] listenAddress = machine.getAddresses();
                    // Machine addresses are added only when the array is non-empty, so a missing
                    // key means no addresses are configured.
                    if (listenAddress != null && listenAddress.length > 0) {
                        returnMap.put("machineAddressList", listenAddress);
                    }

                    NodeManagerMBean nodeManagerMBean = machine.getNodeManager();
                    if (nodeManagerMBean != null) {
                        // Node manager endpoint of the server's machine; both values may be null
                        // and are then skipped by updateContext.
                        returnMap.put("nodeManagerListenAddress", nodeManagerMBean.getListenAddress());
                        returnMap.put("nodeManagerListenPort", nodeManagerMBean.getListenPort());
                    }

                }
                ClusterMBean cluster = serverMbean.getCluster();
                if (cluster != null) {
                    // Stored under the same "clusterName" key that performScaling reads from
                    // context properties.
                    returnMap.put("clusterName", cluster.getName());
                }

            }
        } catch (Exception ex) {
            // Every failure after the requireNonNull checks is wrapped, including the
            // NullPointerException for a missing server name.
            throw new LifecycleException(ex);
        } finally {
            wlshelper.closeJMXConnection(jmxc);
        }
        if (LifecycleUtils.isDebugEnabled()) {
            // returnMap is never null here; the check only keeps empty maps out of the debug log.
            if (returnMap != null && !returnMap.isEmpty()) {
                LifecycleUtils.debug("WLSRuntimePlugin.getServerMBeanDetails returnMap=" + returnMap.toString());
            }
        }
        return returnMap;
    }

    /**
     * Reads the "Parent" attribute of the server configuration MBean, which is the domain MBean's
     * ObjectName, and stores its "Name" key property under "domain". For example, a parent
     * ObjectName with Name=d1 gives domain "d1".
     */
    private void getDomainInfo(Map properties, MBeanServerConnection connection, ObjectName serverObject) throws Exception {

        ObjectName domainMBeanObjName
                = (ObjectName) connection.getAttribute(serverObject, "Parent");
        properties.put("domain", domainMBeanObjName.getKeyProperty("Name"));

    }
    /**
     * Method to check if the WebLogic runtime is running or not.
     *
     * @param runtime Runtime service instance
     * @return true if the runtime is running, otherwise false
     * @throws LifecycleException if an error occurs
     */
    @Override
    public boolean isRunning(LifecycleRuntime runtime) throws LifecycleException {
        // Treats the runtime as running when wlshelper can produce a connector for it, using the
        // overload without a MBean server name. A LifecycleException means false, while other
        // exceptions propagate. The connector is closed in finally after the result is computed,
        // so this check opens and drops a connection on each call.
        Objects.requireNonNull(runtime);
        JMXConnector jmxc = null;
        try{
        jmxc = wlshelper.getJMXConnector(runtime);
        return jmxc != null;
        } catch (LifecycleException le) {
            return false;
        } finally {
            wlshelper.closeJMXConnection(jmxc);
        }
    }
    /**
     * Method to get all partitions.
     *
     * @param runtimeName runtimeName
     * @return list of LifecyclePartition for each service instance
     * @throws LifecycleException throws Exception
     */
    @Override
    public List<LifecyclePartition> getPartitions(String runtimeName) throws LifecycleException {
        // Returns whatever wlshelper.getAllPartitions builds from the domain runtime connection.
        // Any failure, including from the connection setup, is wrapped in LifecycleException, and
        // the connector is always closed.
        Objects.requireNonNull(runtimeName);
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSRuntimePlugin.getPartitions runtimeName=" + runtimeName);
        }
        LifecycleRuntime runtime = runtimeManager.getRuntime(runtimeName);
        List<LifecyclePartition> partitionList = null;
        JMXConnector jmxc = null;
        try {
            // Connect to the runtime
            jmxc = wlshelper.getJMXConnector(runtime, "weblogic.management.mbeanservers.domainruntime");
            MBeanServerConnection connection = wlshelper.connectToRuntime(jmxc);
            // Looks like we need to get the domainRuntimeService MBean. So, find
            // it and create a proxy
            ObjectName domainRuntimeServiceName
                    = new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME);
            DomainRuntimeServiceMBean domainRuntimeServiceMBean
                    = (DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(
                            connection, domainRuntimeServiceName);
            partitionList = wlshelper.getAllPartitions(runtime, connection, domainRuntimeServiceMBean);
        } catch (Exception ex) {
            throw new LifecycleException(ex);
        } finally {
            wlshelper.closeJMXConnection(jmxc);
        }
        return partitionList;
    }

}
