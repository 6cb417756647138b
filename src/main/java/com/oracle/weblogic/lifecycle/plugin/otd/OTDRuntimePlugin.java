/*
 * Turns lifecycle calls on an OTD runtime into operations on its configuration MBean, all run
 * through OTDUtil. create, delete and update do nothing. scaleUp and scaleDown group each server's
 * host and port by cluster. quiesce and start send one managed server's host, port and a phase
 * marker. Runtimes are looked up by name through the injected RuntimeManager, so it must be set
 * before any operation runs. Exceptions from the remote calls are wrapped in LifecycleException,
 * and each operation that succeeds returns a new OTDLifecycleTask.
 */
package com.oracle.weblogic.lifecycle.plugin.otd;

import com.oracle.weblogic.lifecycle.LifecycleContext;
import com.oracle.weblogic.lifecycle.LifecycleException;
import com.oracle.weblogic.lifecycle.LifecyclePartition;
import com.oracle.weblogic.lifecycle.LifecycleRuntime;
import com.oracle.weblogic.lifecycle.LifecycleTask;
import com.oracle.weblogic.lifecycle.RuntimeManager;
import com.oracle.weblogic.lifecycle.RuntimePlugin;
import com.oracle.weblogic.lifecycle.core.LifecyclePartitionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.jvnet.hk2.annotations.Service;

/**
 * Implementation of <code>com.oracle.weblogic.lifecycle.RuntimePlugin</code>.
 *
 */
@Service(name = "otd")
public class OTDRuntimePlugin extends RuntimePlugin {

    /**
     * Set by HK2 injection; getRuntime reads it on every operation.
     */
    @Inject
    RuntimeManager runtimeManager;

    /**
     * Keys read from a single server's property map. getListenAddress uses "address" when that key
     * is present and "nodeManagerListenAddress" only when it is not.
     */
    private static final String LISTEN_ADDRESS = "address";
    private static final String LISTEN_PORT = "port";
    private static final String NM_LISTEN_ADDRESS = "nodeManagerListenAddress";
    /**
     * Read only by the quiesce helper; when it is absent, error messages leave out the server
     * name.
     */
    private static final String MANAGED_SERVER = "managedServer";

    /**
     * No OTD call is made for create, delete or update.
     */
    @Override
    public void create(String runtime, LifecycleContext ctx) throws LifecycleException {
    }

    @Override
    public void delete(String runtime, LifecycleContext ctx) throws LifecycleException {
    }

    @Override
    public void update(String runtime, LifecycleContext ctx) throws LifecycleException {
    }

    /**
     * ctx properties are expected to map each server name to that server's own property map;
     * factor is only logged and does not change which instances are sent.
     */
    @Override
    public LifecycleTask scaleUp(String runtime, int factor, LifecycleContext ctx) throws LifecycleException {
        OTDUtil.debug("OTDRuntimePlugin.scaleUp: runtime = " + runtime);
        OTDUtil.debug("OTDRuntimePlugin.scaleUp: scaleFactor = " + factor);
        OTDUtil.debug("OTDRuntimePlugin.scaleUp: lifecycle context = " + ctx.getProperties());
        Map<String, String> scaledInstances = getScaledInstances(ctx);
        OTDUtil.debug("OTDRuntimePlugin.scaleUp: instances = " + scaledInstances.toString());
        try {
            // The whole cluster-to-servers map goes as one TabularData argument in a single edit
            // session.
            OTDUtil.invokeOTDConfigMethod(getRuntime(runtime), "scaleUp", scaledInstances);
        } catch (Exception e) {
            throw new LifecycleException(e);
        }
        return new OTDLifecycleTask();
    }

    /**
     * Mirrors scaleUp, but invokes the "scaleDown" operation with the same cluster grouping.
     */
    @Override
    public LifecycleTask scaleDown(String runtime, int factor, LifecycleContext ctx) throws LifecycleException {
        OTDUtil.debug("OTDRuntimePlugin.scaleDown: runtime = " + runtime);
        OTDUtil.debug("OTDRuntimePlugin.scaleDown: scaleFactor = " + factor);
        OTDUtil.debug("OTDRuntimePlugin.scaleDown: lifecycle context = " + ctx.getProperties());
        Map<String, String> scaledInstances = getScaledInstances(ctx);
        OTDUtil.debug("OTDRuntimePlugin.scaleDown: instances = " + scaledInstances.toString());
        try {
            OTDUtil.invokeOTDConfigMethod(getRuntime(runtime), "scaleDown", scaledInstances);
        } catch (Exception e) {
            throw new LifecycleException(e);
        }
        return new OTDLifecycleTask();
    }

    /**
     * Here ctx properties are one server's flat property map, not a map of maps as in scaleUp; the
     * partition argument is only logged.
     */
    @Override
    public LifecycleTask quiesce(String runtime, String partition, LifecycleContext ctx) throws LifecycleException {
        OTDUtil.debug("OTDRuntimePlugin.quiesce: runtime = " + runtime);
        OTDUtil.debug("OTDRuntimePlugin.quiesce: phase = " + partition);
        OTDUtil.debug("OTDRuntimePlugin.quiesce: lifecycle context = " + ctx.getProperties());
        quiesce(getRuntime(runtime), ctx.getProperties(), "start-quiesce");
        return new OTDLifecycleTask();
    }

    /**
     * Sends the "end-quiesce" phase for the same server, which makes start the counterpart of
     * quiesce.
     */
    @Override
    public LifecycleTask start(String runtime, String partition, LifecycleContext ctx) throws LifecycleException {
        OTDUtil.debug("OTDRuntimePlugin.start: runtime = " + runtime);
        OTDUtil.debug("OTDRuntimePlugin.start: phase = " + partition);
        OTDUtil.debug("OTDRuntimePlugin.start: lifecycle context = " + ctx.getProperties());
        quiesce(getRuntime(runtime), ctx.getProperties(), "end-quiesce");
        return new OTDLifecycleTask();
    }

    /**
     * One LifecyclePartitionImpl is built per name returned by listPartitions, and an empty array
     * gives an empty list; this runs without an edit session.
     */
    @Override
    public List<LifecyclePartition> getPartitions(String runtime) throws LifecycleException {
        OTDUtil.debug("OTDRuntimePlugin.getPartitions: runtime = " + runtime);
        List<LifecyclePartition> partitions = new ArrayList<>();
        try {
            LifecycleRuntime otdRuntime = getRuntime(runtime);
            String[] partitionNames = OTDUtil.getPartitions(otdRuntime);
            for (String pName : partitionNames) {
                // The partition name is passed both as the id and as the name.
                partitions.add(new LifecyclePartitionImpl(pName, pName, otdRuntime.getRuntimeType(), otdRuntime.getRuntimeName()));
            }
        } catch (Exception e) {
            throw new LifecycleException(e);
        }
        return partitions;
    }

    private LifecycleRuntime getRuntime(String runtimeName) throws LifecycleException {
        return runtimeManager.getRuntime(runtimeName);
    }

    /**
     * Builds {host, port, phase}, e.g. {host=h1, port=7001, phase=start-quiesce}, for
     * quiesceManagedServer. Host and port are checked to be non-blank, but the port is not checked
     * to be numeric.
     */
    @SuppressWarnings("unchecked")
    private void quiesce(LifecycleRuntime runtime, Map lifecycleContext, String phase) throws LifecycleException {
        String managedServer = (String) lifecycleContext.get(MANAGED_SERVER);
        String msHost = getListenAddress(lifecycleContext, managedServer);
        String msPort = retrieveProperty(lifecycleContext, LISTEN_PORT, managedServer);
        Map msProps = new HashMap();
        msProps.put("host", msHost);
        msProps.put("port", msPort);
        msProps.put("phase", phase);
        OTDUtil.debug("OTDRuntimePlugin.quiesce: Server = " + msProps.toString());

        try {
            OTDUtil.invokeOTDConfigMethod(runtime, "quiesceManagedServer", msProps);
        } catch (Exception e) {
            throw new LifecycleException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private String getListenAddress(Map lifecycleContext, String managedServer) throws LifecycleException {
        String msHost = null;
        String info = "";
        if (managedServer != null) {
            info = String.format(" for the managed server '%s'", managedServer);
        }
        if (!lifecycleContext.containsKey(LISTEN_ADDRESS) && !lifecycleContext.containsKey(NM_LISTEN_ADDRESS)) {
            throw new LifecycleException(String.format("Invalid input: Cannot find property '%s' or '%s'" + info, LISTEN_ADDRESS, NM_LISTEN_ADDRESS));
        }

        //Give preference to the listen address over the node manager listen address
        if (lifecycleContext.containsKey(LISTEN_ADDRESS)) {
            msHost = retrieveProperty(lifecycleContext, LISTEN_ADDRESS, managedServer);
        } else {
            msHost = retrieveProperty(lifecycleContext, NM_LISTEN_ADDRESS, managedServer);
        }
        return OTDUtil.getHostName(msHost);
    }

    /**
     * A missing key and a null or blank value give different error messages; the value comes back
     * trimmed, so " 7001 " gives "7001".
     */
    @SuppressWarnings("unchecked")
    private String retrieveProperty(Map lifecycleContext, String prop, String managedServer) throws LifecycleException {
        String info = "";
        if (managedServer != null) {
            info = String.format(" for the managed server '%s'", managedServer);
        }
        if (!lifecycleContext.containsKey(prop)) {
            throw new LifecycleException(String.format("Invalid input: Cannot find property '%s'" + info, prop));
        }
        Object propVal = lifecycleContext.get(prop);
        if (propVal == null || propVal.toString().trim().isEmpty()) {
            throw new LifecycleException(String.format("Invalid input: '%s' cannot be empty" + info, prop));
        }
        return propVal.toString().trim();
    }

    /**
     * Example: {ms1:{clusterName=c1, address=h1, port=7001}, ms2:{clusterName=c1, address=h2,
     * port=7002}} gives {c1="h1:7001,h2:7002"}, with servers appended in the key order of the
     * context map. Null server entries are skipped, and null properties give an empty map that is
     * still sent.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getScaledInstances(LifecycleContext ctx) throws LifecycleException {
        Map<String, String> scaledInstances = new HashMap<>();
        Map<String, Object> servers = ctx.getProperties();
        String msStr, msHost, msPort, clusterName;
        if (servers != null) {
            for (String server : servers.keySet()) {
                // Each value must be a Map; any other type fails here with ClassCastException.
                Map lifecycleContext = (Map) servers.get(server);
                if (lifecycleContext != null) {
                    clusterName = retrieveProperty(lifecycleContext, "clusterName", server);
                    msHost = getListenAddress(lifecycleContext, server);
                    msPort = retrieveProperty(lifecycleContext, LISTEN_PORT, server);
                    msStr = msHost + ":" + msPort;
                    String existingServers = scaledInstances.get(clusterName);
                    if (existingServers == null) {
                        existingServers = msStr;
                    } else {
                        existingServers = existingServers + "," + msStr;
                    }
                    scaledInstances.put(clusterName, existingServers);
                }
            }
        }
        return scaledInstances;
    }
}
