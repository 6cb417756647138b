/*
 * Tracks and controls WebLogic lifecycle tasks over JMX. It is an HK2 service named "wls" that
 * talks to a domain's runtime MBean server through the injected helper. Status, progress, task and
 * cancel requests each open a connector, map the task properties' string "operation" to one task
 * runtime MBean (server lifecycle, partition or resource-group lifecycle, or elastic scaling), use
 * it, and close the connector in a finally block. taskCompleted instead switches on the
 * LifecycleOperationType held in the context properties. It polls server, partition or scaling
 * state until a shared deadline, then probes ready URLs and copies server details into the context
 * for later steps.
 */
package com.oracle.weblogic.lifecycle.plugin.wls;

import com.oracle.weblogic.lifecycle.LifecycleContext;
import com.oracle.weblogic.lifecycle.LifecycleException;
import com.oracle.weblogic.lifecycle.LifecycleOperationType;
import com.oracle.weblogic.lifecycle.LifecycleRuntime;
import com.oracle.weblogic.lifecycle.LifecycleTask;
import com.oracle.weblogic.lifecycle.LifecycleTaskPlugin;
import com.oracle.weblogic.lifecycle.core.LifecycleUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.inject.Inject;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.jvnet.hk2.annotations.Service;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.PartitionMBean;
import weblogic.management.configuration.ResourceGroupMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.configuration.TargetMBean;
import weblogic.management.configuration.VirtualHostMBean;
import weblogic.management.configuration.VirtualTargetMBean;
import weblogic.management.jmx.MBeanServerInvocationHandler;
import weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean;
import weblogic.management.runtime.DomainPartitionRuntimeMBean;
import weblogic.management.runtime.DomainRuntimeMBean;
import weblogic.management.runtime.PartitionLifeCycleRuntimeMBean;
import weblogic.management.runtime.PartitionLifeCycleTaskRuntimeMBean;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.management.runtime.ResourceGroupLifeCycleRuntimeMBean;
import weblogic.management.runtime.ResourceGroupLifeCycleTaskRuntimeMBean;
import weblogic.management.runtime.ScalingTaskRuntimeMBean;
import weblogic.management.runtime.ServerLifeCycleRuntimeMBean;
import weblogic.management.runtime.ServerLifeCycleTaskRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.management.runtime.TaskRuntimeMBean;

/**
 * The service name "wls" is also the plugin name stamped on every LifecycleTask this class builds.
 */
@Service(name = "wls")
public class WLSTaskPlugin implements LifecycleTaskPlugin {


    /**
     * This is 10 * 60 * 1000 = 600000 ms. Each taskCompleted case adds it to the current time to
     * get one deadline, and isReady receives that same deadline, so state polling and ready
     * probing share a single window rather than each getting ten minutes.
     */
    private int maxWaitMilliSeconds = 10 * 60 * 1000;   // default wait time - 10mins

    /**
     * The shared formatter supplies the localized texts used as Objects.requireNonNull messages,
     * so a missing property fails with a message naming the key.
     */
    private static final WLSPluginMessageTextFormatter messageTextFormatter =
            WLSPluginMessageTextFormatter.getInstance();

    /**
     * Injected by HK2. It is the only source of JMX connectors, HTTP connections and server detail
     * maps here, so every public method depends on injection having happened.
     */
    @Inject
    WLSHelper wlshelper;


    /**
     * Returns the WLS task status. If status could not be found,
     * then null is returned indicating that task status cannot be
     * queried for this plugin.
     * @param taskProps - the task properties
     * @return the status of the task
     * @throws LifecycleException if an error occurs
     */
    public String getTaskStatus(LifecycleRuntime liveRuntime, Map taskProps)
            throws LifecycleException {
        String status;

        // Task runtime MBeans for the whole domain are visible on the domain runtime MBean server,
        // so every lookup goes through a connector to that server.
        JMXConnector jmxConnector = wlshelper.getJMXConnector(liveRuntime, "weblogic.management.mbeanservers.domainruntime");
        MBeanServerConnection mbsConn = wlshelper.connectToRuntime(jmxConnector);
        try {
            // Retrieve the task status
            TaskRuntimeMBean mbean = getTaskRuntimeMBean(mbsConn, liveRuntime, taskProps);
            // A null MBean means the operation is not one this plugin maps, or no task with that
            // name exists; both are reported as a null status.
            if (mbean != null) {
                status = mbean.getStatus();
            } else {
                status = null;
            }
            return status;
        } catch(Exception ex) {
            // Any failure, including the NullPointerException raised when "operation" or another
            // required property is missing, reaches the caller as a LifecycleException.
            throw new LifecycleException(ex);
        } finally {
            if (jmxConnector != null) {
                wlshelper.closeJMXConnection(jmxConnector);
            }
        }
    }

   /**
     * Returns the task progress if available. If the progress could not be
     * found, then null is returned indicating that the progress cannot be
     * queried for this plugin.
     * @param taskProps - the task properties
     * @return the task progress message
     * @throws LifecycleException if an error occurs
     */
    public String getTaskProgress(LifecycleRuntime liveRuntime, Map taskProps)
            throws LifecycleException {
        String progress;

        JMXConnector jmxConnector = wlshelper.getJMXConnector(liveRuntime, "weblogic.management.mbeanservers.domainruntime");
        MBeanServerConnection mbsConn = wlshelper.connectToRuntime(jmxConnector);
        try {
            // Retrieve the task progress
            TaskRuntimeMBean mbean = getTaskRuntimeMBean(mbsConn, liveRuntime, taskProps);
            // Null progress has the same meaning as null status in getTaskStatus: either the
            // operation is unmapped or the task was not found.
            if (mbean != null) {
                progress = mbean.getProgress();
            } else {
                progress = null;
            }
            return progress;
        } catch(Exception ex) {
            throw new LifecycleException(ex);
        } finally {
            if (jmxConnector != null) {
                wlshelper.closeJMXConnection(jmxConnector);
            }
        }
    }

    /**
     * Returns the WLS LifecycleTask if available. Otherwise, returns null.
     *
     * @param liveRuntime the runtime on which the task was run
     * @param taskProps - the task properties
     * @return LifecycleTask
     * @throws LifecycleException
     */
    public LifecycleTask getLifecycleTask(LifecycleRuntime liveRuntime, Map taskProps)
            throws LifecycleException {

        JMXConnector jmxConnector =
                wlshelper.getJMXConnector(liveRuntime, "weblogic.management.mbeanservers.domainruntime");

        MBeanServerConnection mbsConn = wlshelper.connectToRuntime(jmxConnector);
        try {
            TaskRuntimeMBean mbean = getTaskRuntimeMBean(mbsConn, liveRuntime, taskProps);
            if (mbean != null) {
                // The task properties are copied so the caller's map is never modified. "status"
                // and "progress" overwrite any existing entries with the live MBean values.
                Map<String, String> props = new HashMap<>(taskProps);
                props.put("status", mbean.getStatus());
                props.put("progress", mbean.getProgress());

                List<String> errorList = new ArrayList<>();
                // Errors are gathered from the parent task first, then from each subtask in array
                // order. Subtasks without an error contribute nothing.
                Exception e = mbean.getError();
                if (e != null) {
                    errorList.add(e.toString());
                }
                TaskRuntimeMBean[] taskArray = mbean.getSubTasks();
                if (taskArray != null) {
                    for (TaskRuntimeMBean t : taskArray) {
                        e = t.getError();
                        if (e != null) {
                            errorList.add(e.toString());
                        }
                    }
                }

                // A single error is stored as its own toString. Two or more are joined by
                // Arrays.toString, e.g. "[e1, e2]". When there is no error, no "error" key is
                // added.
                if (errorList.size() > 0) {
                    String errorStr = (errorList.size() == 1) ?
                            errorList.get(0) : Arrays.toString(errorList.toArray());
                    props.put("error", errorStr);
                }

                // The returned task carries the merged properties and the plugin name, so later
                // calls can route it back to this plugin.
                return new LifecycleTaskImpl(props, "wls");
            }
            return null;

        } catch(Exception ex) {
            throw new LifecycleException(ex);
        } finally {
            if (jmxConnector != null) {
                wlshelper.closeJMXConnection(jmxConnector);
            }
        }
    }

    /**
     * Cancels the specified WLS task
     * @param liveRuntime the runtime on which the task was run
     * @param taskProps - the task properties
     * @throws LifecycleException if an error occurs
     */
    public void cancelTask(LifecycleRuntime liveRuntime, Map taskProps)
            throws LifecycleException {

        JMXConnector jmxConnector = wlshelper.getJMXConnector(liveRuntime, "weblogic.management.mbeanservers.domainruntime");
        MBeanServerConnection mbsConn = wlshelper.connectToRuntime(jmxConnector);
        try {
            // Retrieve the Task MBean
            TaskRuntimeMBean mbean = getTaskRuntimeMBean(mbsConn, liveRuntime, taskProps);
            // Cancelling a task that cannot be found is a silent no-op rather than an error.
            if (mbean != null) {
                mbean.cancel();
            }
        } catch(Exception ex) {
            throw new LifecycleException(ex);
        } finally {
            if (jmxConnector != null) {
                wlshelper.closeJMXConnection(jmxConnector);
            }
        }
    }

    /**
     * Chooses the lookup by the string "operation". "quiesce_runtime" and "start_runtime" go to
     * the server lifecycle task. "scaleUp" and "scaleDown" go to the scaling task. The four
     * partition and resource-group operations go to the partition lifecycle lookup. Any other
     * value yields null. For example, "startPartition" with partitionName "p1" and taskname "t1"
     * searches the lifecycle tasks of partition p1.
     */
    private TaskRuntimeMBean getTaskRuntimeMBean(MBeanServerConnection mbsConn,
                                                 LifecycleRuntime liveRuntime, Map properties) throws Exception {
        Objects.requireNonNull(properties, messageTextFormatter.insufficientTaskInformation("properties"));
        String operation = getPropertyValue(properties, "operation");

        // The server-level operations skip this block and fall through to getServerTaskMBean at
        // the end.
        if(!(operation.equals("quiesce_runtime")||operation.equals("start_runtime"))) {
         if ( operation.equals("scaleUp") || operation.equals("scaleDown")) {
             return getScalingTaskMbean(mbsConn, properties);
         }
         if(operation.equals("quiescePartition")||
             operation.equals("quiesceResourceGroup")||
             operation.equals("startPartition")||
             operation.equals("startResourceGroup")) {
             return getTaskMbean(mbsConn, properties);
         } else {
             // An unrecognized operation gives null instead of an exception, which callers read as
             // "not queryable by this plugin".
             return null;
         }

        }
        return getServerTaskMBean(mbsConn, properties);
    }

    /**
     * The task is found purely by name under the ElasticServiceManager runtime. A failure caused
     * by InstanceNotFoundException becomes null, so a missing task reads as absent. Any other
     * failure, such as an invalid object name, is wrapped in LifecycleException.
     */
    private ScalingTaskRuntimeMBean getScalingTaskMbean(MBeanServerConnection mbsConn, Map properties) throws LifecycleException {
        String taskName = (String)properties.get("taskname");
        ScalingTaskRuntimeMBean scalingTaskRuntimeMBean = null;
        try{
            // For example, taskname "t1" gives
            // "com.bea:Name=t1,ElasticServiceManagerRuntime=ElasticServiceManager,Type=ScalingTaskRuntime".
            // A missing taskname is concatenated as "null" rather than rejected here.
            String objectName = "com.bea:Name=" + taskName +
                    ",ElasticServiceManagerRuntime=ElasticServiceManager,Type=ScalingTaskRuntime";
            scalingTaskRuntimeMBean =
                    (ScalingTaskRuntimeMBean) MBeanServerInvocationHandler.newProxyInstance(mbsConn,
                            new ObjectName(objectName));
        }
        catch(Exception ex) {
            if(ex.getCause() instanceof InstanceNotFoundException){
                scalingTaskRuntimeMBean=null;
            }
            else throw new LifecycleException(ex);
        }
        return scalingTaskRuntimeMBean;
    }

    /**
     * An unknown partition raises a LifecycleException instead of returning null, so every caller
     * either gets a lifecycle runtime or stops.
     */
    private PartitionLifeCycleRuntimeMBean getPartitionLifecycleRuntimeMbean(MBeanServerConnection mbsConn,
                                        String partitionName) throws LifecycleException {
        DomainPartitionRuntimeMBean domainPartitionRuntime =getDomainRuntimeMBean( mbsConn).lookupDomainPartitionRuntime(partitionName);
        if(domainPartitionRuntime==null){
            throw new LifecycleException("Unable to lookup DomainPartitionRuntimeMBean for partition "+partitionName);
         }
        PartitionLifeCycleRuntimeMBean partitionLifeCycleRuntimeMBean =
                domainPartitionRuntime.getPartitionLifeCycleRuntime();
        return partitionLifeCycleRuntimeMBean;
    }

    /**
     * Builds a proxy for the DomainRuntimeServiceMBean registered under its standard OBJECT_NAME.
     * Only proxy creation is wrapped, so a failure in the following getDomainRuntime call
     * propagates as thrown.
     */
    private DomainRuntimeMBean getDomainRuntimeMBean(MBeanServerConnection mbsConn) throws LifecycleException{
        DomainRuntimeServiceMBean domainRuntimeService;
        try {
            domainRuntimeService = (DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(
                    mbsConn, new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME));
        } catch (Exception e) {
           throw new LifecycleException(e);
        }
        return domainRuntimeService.getDomainRuntime();
    }

    /**
     * Requires "partitionName" and "taskname". The optional "resourceGroup" switches the search
     * from partition tasks to that resource group's tasks. For example, p1, rg1 and t7 first find
     * the lifecycle runtime named rg1 inside p1, then the task whose resource group is rg1 and
     * whose name is t7.
     */
    private TaskRuntimeMBean getTaskMbean(MBeanServerConnection mbsConn, Map properties) throws Exception {
        String partitionName = (String)properties.get("partitionName");
        String resourceGroupName = (String)properties.get("resourceGroup");
        String taskName = (String)properties.get("taskname");
        if(partitionName==null||taskName==null){
            throw new LifecycleException(messageTextFormatter.partitionNameAndTask());
        }
        PartitionLifeCycleRuntimeMBean partitionMbean = getPartitionLifecycleRuntimeMbean( mbsConn,partitionName );
        if(resourceGroupName!=null){
            ResourceGroupLifeCycleRuntimeMBean[] rgMbeans = partitionMbean.getResourceGroupLifeCycleRuntimes();
            ResourceGroupLifeCycleRuntimeMBean rgMbean =null;
            // This is a linear search by exact name, and the first matching resource group
            // lifecycle runtime wins.
            for(ResourceGroupLifeCycleRuntimeMBean mbean: rgMbeans){
                if(mbean.getName().equals(resourceGroupName)){
                    rgMbean = mbean;
                    break;
                }
            }
            // An unknown resource group is reported as "no task" rather than as an error.
            if(rgMbean ==null){
                return null;
            }
            ResourceGroupLifeCycleTaskRuntimeMBean[] tasks = rgMbean.getTasks();
            for(ResourceGroupLifeCycleTaskRuntimeMBean task: tasks){
                if(task.getResourceGroupName().equals(resourceGroupName)&&
                        task.getName().equals( taskName )){
                    return task;
                }
            }
            return null;
        }
        else {
            // Without a resource group, the partition's tasks are matched on both partition name
            // and task name, and the first match is returned.
            PartitionLifeCycleTaskRuntimeMBean[] tasks = partitionMbean.getTasks();
            for(PartitionLifeCycleTaskRuntimeMBean task: tasks){
                if(task.getPartitionName().equals(partitionName)&& task.getName().equals( taskName )){
                    return task;
                }
            }
            return null;
        }
    }


    /**
     * Returns true if the WLS task corresponding to the LiveTask has a valid end state (passed).
     */
    public boolean taskCompleted(LifecycleRuntime liveRuntime, LifecycleTask task, LifecycleContext ctx)
            throws LifecycleException {

        // The connection is made inside the try, so the finally block closes the connector even
        // when connecting or looking up fails.
        JMXConnector jmxConnector = wlshelper.getJMXConnector(liveRuntime, "weblogic.management.mbeanservers.domainruntime");
        boolean retval = false;
        try {
            MBeanServerConnection mbsConn = wlshelper.connectToRuntime(jmxConnector);
            // Here the operation is a LifecycleOperationType read from the context properties, not
            // the string "operation" from the task properties that the other methods use.
            Map properties = ctx.getProperties();
            LifecycleOperationType operationType =
                    (LifecycleOperationType)properties.get("operation");

            // Each case computes its own deadline. Cases that return early bypass retval, and
            // every return still passes through the finally block.
            switch (operationType) {

                case START_RUNTIME: {
                    if(LifecycleUtils.isDebugEnabled()){
                    LifecycleUtils.debug(" ---- In taskPlugin.taskCompleted case START_RUNTIME ");
                    }
                    // The server is looked up by the "managedserver" context property, unlike the
                    // task lookup, which keys on "servername".
                    ServerLifeCycleRuntimeMBean serverLifeCycleRuntimeMBean = getServerMBean(mbsConn, properties);
                    long currentTimeInMilliSeconds = System.currentTimeMillis();
                    long elapsedTime = 0;
                    // This deadline bounds the state loop, the runtime MBean loop and the ready
                    // probe together.
                    long maxTime = System.currentTimeMillis() + maxWaitMilliSeconds;
                    // Server RUNNING/"app ready" check
                    if (serverLifeCycleRuntimeMBean != null) {
                        // Checks the lifecycle state about once a second, case-insensitively
                        // against "RUNNING", until it matches or the deadline passes.
                        do {
                            if (serverLifeCycleRuntimeMBean.getState().equalsIgnoreCase("RUNNING")) {
                                if(LifecycleUtils.isDebugEnabled()){
                                LifecycleUtils.debug(" ---- In taskPlugin.taskCompleted case START_RUNTIME : Server is in RUNNING Mode");
                                }
                                // A server can report RUNNING before its ServerRuntimeMBean is
                                // registered, so the inner loop retries the lookup every 100 ms
                                // within the same deadline.
                                ServerRuntimeMBean runtimeMBean = getServerRuntimeMBean(mbsConn, properties);
                                do {
                                    if (runtimeMBean != null) {
                                        if(LifecycleUtils.isDebugEnabled()){
                                        LifecycleUtils.debug(" ---- In taskPlugin.taskCompleted case START_RUNTIME : ServerRuntime is available");
                                        }
                                        // Server details from the helper are copied into the
                                        // context properties, overwriting equal keys, before the
                                        // ready probe. They stay in the context even when the
                                        // probe fails.
                                        Map map = wlshelper.getServerMBeanDetails(liveRuntime, ctx.getProperties());
                                        for (Object propertyName : map.keySet()) {
                                            ctx.getProperties().put(propertyName, map.get(propertyName));
                                        }
                                        // ReadyApp check
                                        String serverUrl = runtimeMBean.getURL("http");
                                        // The ready probe's result becomes the case's result
                                        // directly. A server that is RUNNING but never answers
                                        // ready before the deadline yields false.
                                        boolean success = isReady(serverUrl, maxTime);
                                        if(LifecycleUtils.isDebugEnabled()){
                                        LifecycleUtils.debug(" ---- In taskPlugin.taskCompleted case START_RUNTIME : ReadyApp check - " + ((success) ? "ready" : "Not ready"));
                                        }
                                        return success;
                                    } else {
                                        try {
                                            Thread.sleep(100);
                                            runtimeMBean = getServerRuntimeMBean(mbsConn, properties);
                                        } catch (Exception ex) {
                                            throw new LifecycleException("", ex);
                                        }
                                    }
                                } while (System.currentTimeMillis() <= maxTime);
                                // The deadline passed while the server runtime MBean was still
                                // unavailable.
                                return false;
                            } else {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception ex) {
                                    throw new LifecycleException("", ex);
                                }
                            }
                        } while (System.currentTimeMillis() <= maxTime);
                        // The server never reached RUNNING before the deadline.
                        return false;
                    }
                    // This point is reached only when no lifecycle runtime MBean was found for the
                    // server, and the case then reports completion without waiting.
                    if(LifecycleUtils.isDebugEnabled()){
                    LifecycleUtils.debug(" ---- In taskPlugin.taskCompleted case START_RUNTIME : ReadyApp check - ready");
                    }
                    retval = true;
                    break;
                }
                case START_PARTITION: {
                    // A missing partition name is an error here, and an unknown partition makes
                    // the next lookup throw.
                    String partitionName = (String)properties.get("partitionName");
                    if(partitionName==null){
                        throw new LifecycleException(messageTextFormatter.partitionNameNotAvailable());
                    }
                    PartitionLifeCycleRuntimeMBean partitionLifecycleMbean =
                            getPartitionLifecycleRuntimeMbean(mbsConn, partitionName);
                    long currentTimeInMilliSeconds = System.currentTimeMillis();
                    long elapsedTime = 0;
                    long maxTime = System.currentTimeMillis() + maxWaitMilliSeconds;
                    if (partitionLifecycleMbean != null) {
                        // Polls the partition state once a second. The break leaves the loop as
                        // soon as the state counts as running.
                        do {

                            if (PartitionRuntimeMBean.State.isRunning(partitionLifecycleMbean.getState())) {
                                break; // continue with the reachability check of the partition URLs
                            } else {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception ex) {
                                    throw new LifecycleException("", ex);
                                }
                            }
                        } while (System.currentTimeMillis() <= maxTime);
                        // The state is read once more after the loop. Leaving the loop by timeout
                        // without a running state gives false.
                        if (!PartitionRuntimeMBean.State.isRunning(partitionLifecycleMbean.getState())) { return false; }
                    }
                    // Every collected URL must pass the ready probe before the shared deadline,
                    // and the first failure returns false. An empty URL list skips probing and the
                    // case succeeds.
                    List<String> partitionUrls = getPartitionUrls(mbsConn, partitionName);
                    for (String partitionUrl : partitionUrls) {
                        boolean result = isReady(partitionUrl, maxTime);
                        if(!result){
                            return false;
                        }
                    }
                    retval = true;
                    break;
                }
                case SCALE_UP_RUNTIME: {
                    long maxTime = System.currentTimeMillis() + maxWaitMilliSeconds;
                    // The scaling task is found from the task's own properties through "taskname",
                    // not from the context.
                    ScalingTaskRuntimeMBean mbean =
                    getScalingTaskMbean(mbsConn, task.getProperties());
                    do {
                        // Waits about once a second until the scaling task stops running. A
                        // finished task that did not succeed gives false.
                        if(!mbean.isRunning()){
                           boolean status = mbean.isSuccess();
                            if(!status){
                               return false;
                            }
                            // For each scaled instance, a map seeded with "managedserver" is
                            // filled in by the helper and tagged with the cluster name from the
                            // task properties. For example, instances ms3 and ms4 give
                            // scaledInstances {ms3: {...}, ms4: {...}}.
                            String[] scaledInstances = mbean.getScaledInstanceNames();
                             Map scaledInstanceDetails = new HashMap();
                             for(String scaledInstance:scaledInstances){
                                 Map map = new Properties();
                                 map.put("managedserver",scaledInstance);
                                  map= wlshelper.getServerMBeanDetails(liveRuntime, map, true);
                                  map.put("clusterName", task.getProperties().get("clusterName"));
                                  scaledInstanceDetails.put(scaledInstance,map) ;
                              }
                             // Both the per-instance details and the cluster name go into the
                             // context for later steps.
                             ctx.getProperties().put("scaledInstances",scaledInstanceDetails);
                             ctx.getProperties().put("clusterName", task.getProperties().get("clusterName"));
                            return true;
                        }
                        try {
                            Thread.sleep(1000 );
                        } catch (Exception ex) {
                            throw new LifecycleException( ex);
                        }
                    } while( System.currentTimeMillis() <= maxTime);
                        // The scaling task was still running when the deadline passed.
                        return false;
                    }
                case SCALE_DOWN_RUNTIME: {
                    long maxTime = System.currentTimeMillis() + maxWaitMilliSeconds;
                    ScalingTaskRuntimeMBean mbean =
                    getScalingTaskMbean(mbsConn, task.getProperties());
                        do {
                            if(!mbean.isRunning()){
                                boolean status = mbean.isSuccess();
                                if(!status){
                                   return false;
                                }
                                // For scale-down, each instance's details come from the task's
                                // "clusterDetails" map, keyed by instance name, and not from the
                                // helper.
                                String[] scaledInstances = mbean.getScaledInstanceNames();
                                 Map selectedInstanceDetails = new HashMap();
                                 for(String scaledInstance:scaledInstances){
                                     Map map = new Properties();
                                      map.put("managedserver", scaledInstance);
                                      // The entry is copied into a new HashMap, so adding
                                      // "clusterName" never alters the map stored in the task
                                      // properties.
                                      map = new HashMap((Map) ((Map) task.getProperties().get("clusterDetails")).get(scaledInstance));
                                      map.put("clusterName", task.getProperties().get("clusterName"));
                                      selectedInstanceDetails.put(scaledInstance,map) ;
                                  }
                                  // Unlike scale-up, only "scaledInstances" is put into the
                                  // context here. The cluster name travels inside each instance's
                                  // map.
                                  ctx.getProperties().put("scaledInstances",selectedInstanceDetails);
                                return true;
                            }
                            try {
                                Thread.sleep(1000 );
                            } catch (Exception ex) {
                                throw new LifecycleException( ex);
                            }
                        } while( System.currentTimeMillis() <= maxTime);
                        return false;
                    }
                // Operation types without a case leave retval false.
                default:
                    break;
            }
        } finally {
            // The connector is closed on every exit path, including the early returns inside the
            // switch.
            wlshelper.closeJMXConnection(jmxConnector);
        }
        return retval;
    }

    /**
     * Polls the ready URL of the given host until it answers 200 or the
     * maximum time is reached.
     * @param hostUrl
     * @param maxTime
     * @return true if the host is ready
     * @throws LifecycleException
     */
    private boolean isReady(String hostUrl, long maxTime) throws LifecycleException{
        // Each pass opens a fresh connection to hostUrl + "/weblogic/ready". A 200 or a 404 ends
        // the loop with true. Any other code sleeps one second and retries until the deadline,
        // after which the last 200 check is returned. I/O and interrupt failures abort at once as
        // LifecycleException instead of being retried.
        boolean isReady=false;
        do{
               try {
                   HttpURLConnection con = wlshelper.getHttpConnection(
                                                                hostUrl + "/weblogic/ready");
                   con.connect();
                   // Only a 200 sets isReady, which is the value the loop condition and the
                   // deadline return use.
                   isReady = (con.getResponseCode() == 200)?true:false; //checking for 200 code
                   con.disconnect(); // the response code stays known
                   // The deadline is checked only after a response, so even an already expired
                   // deadline still produces one request. For example, if maxTime has passed and
                   // the probe answers 503, the method returns false.
                   if(System.currentTimeMillis() > maxTime){
                       return isReady;
                   }

                   // a 404 from the ready URL is treated as ready
                   if(con.getResponseCode() ==404)
                   return true;
                   // The one-second pause applies only to a non-ready answer. A 200 ends the loop
                   // without waiting.
                   if(!isReady){
                       Thread.sleep(1000);
                   }
                   } catch (IOException e) {
                       throw new LifecycleException(e);
                   }catch (InterruptedException e) {
                       throw new LifecycleException(e);
                   }

               }while (!isReady );
    return isReady;
    }

    /**
     * Collects the URLs of the virtual hosts and virtual targets of the partition.
     * @param mbsConn
     * @param partitionName
     * @return the partition URLs
     * @throws LifecycleException
     */
    private List<String> getPartitionUrls(MBeanServerConnection mbsConn, String partitionName)
            throws LifecycleException{

        // Reads configuration, not runtime state. The method walks the partition's resource groups
        // and their effective targets and collects one URL per server behind each virtual host or
        // virtual target. An unknown partition yields an empty list.
        List<String> partitionUrls = new ArrayList<>();
        DomainRuntimeServiceMBean domainRuntimeService;
        try {
            // Only a malformed service name is caught here, and it is reported with the partition
            // URL error message.
            domainRuntimeService = wlshelper.getDomainRuntimeService(mbsConn);
        } catch (MalformedObjectNameException e) {
            throw new LifecycleException(messageTextFormatter.partitionURLsError(), e);
        }

        DomainMBean domainConfiguration = domainRuntimeService.getDomainConfiguration();
        PartitionMBean partitionMBean = domainConfiguration.lookupPartition(partitionName);
        if (partitionMBean != null) {
            // get resource groups from partition mbean
            ResourceGroupMBean[] resourceGroups = partitionMBean.getResourceGroups();
            for (ResourceGroupMBean resourceGroup : resourceGroups) {
                // get vhost and vtarget
              TargetMBean[] targets = resourceGroup.findEffectiveTargets();
              for (TargetMBean targetVHost : targets) {
                  String[] hostnames;
                  String uriPrefix;
                  // Virtual hosts carry no URI prefix, and virtual targets add their own prefix.
                  // Other target types contribute no URL.
                  if (targetVHost instanceof VirtualHostMBean) {
                      VirtualHostMBean vHost = (VirtualHostMBean) targetVHost;
                      hostnames = vHost.getVirtualHostNames();
                      uriPrefix = null;
                      TargetMBean[] targetServers = vHost.getTargets();
                      addParitionUrl(partitionUrls, hostnames, uriPrefix, targetServers, domainRuntimeService);
                  } else if (targetVHost instanceof VirtualTargetMBean) {
                      VirtualTargetMBean vTarget = (VirtualTargetMBean) targetVHost;
                      hostnames = vTarget.getHostNames();
                      uriPrefix = vTarget.getUriPrefix();
                      TargetMBean[] targetServers = vTarget.getTargets();
                      addParitionUrl(partitionUrls, hostnames, uriPrefix, targetServers, domainRuntimeService);
                  }
              }
            }

        }
        return partitionUrls;
    }

    private void addParitionUrl(List<String> partitionUrls, String[] hostnames, String uriPrefix, TargetMBean[] targetServers, DomainRuntimeServiceMBean domainRuntimeService) {
        String hostname = null;
        if (hostnames != null && hostnames.length > 0) {
            hostname = hostnames[0];
        }
        for (TargetMBean targetServer : targetServers) {
            if (targetServer instanceof ServerMBean) {
                String partitionUrl = "http://";
                ServerMBean server = (ServerMBean) targetServer;
                int port = server.getListenPort();
                String serverName = server.getName();
                ServerRuntimeMBean serverRuntime = null;
                // Without a host name, the running server's own http URL is preferred. A failed or
                // empty runtime lookup falls back to the configured listen address and port.
                if (hostname == null || hostname.isEmpty()) {
                    try {
                        serverRuntime = domainRuntimeService.lookupServerRuntime(serverName);
                    } catch (Exception e) {}
                    if (serverRuntime != null) {
                        partitionUrl = serverRuntime.getURL("http");
                    } else {
                        String listenAddress = server.getListenAddress();
                        partitionUrl = partitionUrl + listenAddress + ":" + port;
                    }
                } else {
                    partitionUrl = partitionUrl + hostname + ":" + port;
                }
                // The prefix is appended as is, so it must carry its own leading slash to form a
                // proper path.
                if (uriPrefix != null) {
                    partitionUrl = partitionUrl + uriPrefix;
                }
                partitionUrls.add(partitionUrl);
            }

        }

    }

    /**
     * Needs "servername" and "taskname". It looks up that server's lifecycle runtime and returns
     * the first task whose name matches, or null when none does. Any failure, including an unknown
     * server, is wrapped in LifecycleException.
     */
    private ServerLifeCycleTaskRuntimeMBean getServerTaskMBean(MBeanServerConnection mbsConn,Map properties)
            throws LifecycleException {

        Objects.requireNonNull(properties, messageTextFormatter.insufficientTaskInformation("properties"));
        String managedServerName = getPropertyValue(properties,"servername");
        String taskname = getPropertyValue(properties,"taskname");
        try{
            DomainRuntimeServiceMBean domainRuntimeService= null;
            domainRuntimeService=(DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(
            mbsConn, new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME));
        DomainRuntimeMBean domainRuntime = domainRuntimeService.getDomainRuntime();
        ServerLifeCycleRuntimeMBean serverLifeCycleRuntimeMBean = domainRuntime.lookupServerLifeCycleRuntime(managedServerName);
        ServerLifeCycleTaskRuntimeMBean[] taskList = serverLifeCycleRuntimeMBean.getTasks();
        for(ServerLifeCycleTaskRuntimeMBean task:taskList) {
            String name = task.getName();
            if(name.equals(taskname)){
                return task;
            }
        }
        return null;
        } catch (Exception ex) {
            throw new LifecycleException(ex);
        }
    }

    /**
     * Looks up the lifecycle runtime for the "managedserver" property. A null result is passed on,
     * and the START_RUNTIME case treats it as already complete.
     */
    private ServerLifeCycleRuntimeMBean getServerMBean(MBeanServerConnection mbsConn,Map properties)
            throws LifecycleException {

        Objects.requireNonNull(properties, messageTextFormatter.insufficientTaskInformation("properties"));
        String managedServerName = getPropertyValue(properties,"managedserver");
        try{
            DomainRuntimeServiceMBean domainRuntimeService= null;
            domainRuntimeService=(DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(
                                mbsConn, new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME));
            DomainRuntimeMBean domainRuntime = domainRuntimeService.getDomainRuntime();
            ServerLifeCycleRuntimeMBean serverLifeCycleRuntimeMBean = domainRuntime.lookupServerLifeCycleRuntime(managedServerName);
            return serverLifeCycleRuntimeMBean;
        } catch (Exception ex) {
            throw new LifecycleException(ex);
        }
    }

    /**
     * Looks up the runtime MBean of the managed server named in the properties.
     * @param mbsConn
     * @param properties
     * @return {@code ServerRuntimeMBean}, or null if it is not available
     * @throws LifecycleException
     */
    private ServerRuntimeMBean getServerRuntimeMBean(MBeanServerConnection mbsConn,
                                                     Map properties) throws LifecycleException {

        // A missing "managedserver" fails fast with a NullPointerException naming the key, before
        // any JMX call is made.
        Objects.requireNonNull(properties, messageTextFormatter.insufficientTaskInformation("properties"));
        String managedServerName = getPropertyValue(properties, "managedserver");
        try{
            DomainRuntimeServiceMBean domainRuntimeService= null;
            domainRuntimeService=(DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(
                                mbsConn, new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME));
            ServerRuntimeMBean serverRuntimeMBean = null;
            try {
                // Lookup failures are swallowed on purpose. While a server is still starting this
                // yields null, and the START_RUNTIME loop keeps retrying instead of aborting.
                serverRuntimeMBean = domainRuntimeService.lookupServerRuntime(managedServerName);
            } catch(Exception e){
                // Noop
            }
            return serverRuntimeMBean;
        } catch(Exception ex) {
            throw new LifecycleException(ex);
        }
    }

    /**
     * The value must be a String: a null value raises a NullPointerException whose message names
     * the key, and a non-String value raises ClassCastException. Public callers wrap both in
     * LifecycleException.
     */
    private String getPropertyValue(Map properties, String key) {
        String value = (String) properties.get(key);
        Objects.requireNonNull(value, messageTextFormatter.insufficientTaskInformation(key));
        return value;
    }
}
