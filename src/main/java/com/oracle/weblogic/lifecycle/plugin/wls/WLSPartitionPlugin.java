/*
 * Carries out partition lifecycle requests against a WebLogic domain over JMX: create, update,
 * delete, migrate, start, restart, quiesce, associate, dissociate and an existence check.
 * Configuration changes go through a NamedEditSession on the edit tree. When that session is not
 * client managed, the method resolves, saves and activates it, and on failure undoes the
 * unactivated changes. In every case the session is closed in a finally block. Runtime operations
 * go through the domain runtime MBean server and return task descriptors built from the task
 * MBeans WebLogic hands back. Most paths end in addTargetSnapshotToPayload, which writes resource
 * groups, effective targets, cluster, server and machine attributes, targets and the domain name
 * back into the caller's context property map, so that map is both input and output.
 */
package com.oracle.weblogic.lifecycle.plugin.wls;

import com.oracle.weblogic.lifecycle.LifecycleContext;
import com.oracle.weblogic.lifecycle.LifecycleException;
import com.oracle.weblogic.lifecycle.LifecyclePartition;
import com.oracle.weblogic.lifecycle.LifecycleRuntime;
import com.oracle.weblogic.lifecycle.LifecycleTask;
import com.oracle.weblogic.lifecycle.PartitionPlugin;
import com.oracle.weblogic.lifecycle.core.LifecyclePartitionImpl;
import com.oracle.weblogic.lifecycle.core.LifecycleUtils;
import com.oracle.weblogic.lifecycle.properties.StringPropertyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.jvnet.hk2.annotations.Service;

import weblogic.management.ManagementException;
import weblogic.management.configuration.ClusterMBean;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.MachineMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.configuration.TargetMBean;
import weblogic.management.jmx.MBeanServerInvocationHandler;
import weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean;
import weblogic.management.mbeanservers.runtime.RuntimeServiceMBean;
import weblogic.management.runtime.DomainPartitionRuntimeMBean;
import weblogic.management.runtime.DomainRuntimeMBean;
import weblogic.management.runtime.PartitionLifeCycleRuntimeMBean;
import weblogic.management.runtime.PartitionLifeCycleTaskRuntimeMBean;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.management.runtime.ResourceGroupLifeCycleRuntimeMBean;
import weblogic.management.runtime.ResourceGroupLifeCycleTaskRuntimeMBean;
import weblogic.management.runtime.RuntimeMBean;

/**
 *
 * PartitionPlugin implementation for WLS
 *
 */
@Service(name = "wls")
public class WLSPartitionPlugin extends PartitionPlugin {

    /**
     * HK2 injects this helper, and every JMX connector, edit-tree root lookup, save/activate and
     * undo in this class goes through it. It must be present before any public method runs.
     */
    @Inject
    WLSHelper wlshelper;
    /**
     * Selects the branch taken in performOperation. RESTART is only handled for a whole partition;
     * with a resource group list it reaches the default case and throws.
     */
    private enum PartitionOperation { QUIESCE, START, RESTART };
    /**
     * Shared formatter that supplies the localized messages for the exceptions and the warning
     * raised here.
     */
    private static final WLSPluginMessageTextFormatter messageTextFormatter = WLSPluginMessageTextFormatter.getInstance();

    /**
     * Only consulted in create, to log a WARNING when closing the edit session fails.
     */
    private static Logger logger=Logger.getLogger("LifeCycle");

    /**
     * Builds the partition in the edit tree from context properties, then resolves, saves and
     * activates unless the caller manages the session. It returns a LifecyclePartitionImpl
     * carrying WebLogic's PartitionID. Unlike update and migrate, it does not refresh the target
     * snapshot.
     */
    @Override
    public LifecyclePartition create(String partitionName, LifecycleContext ctx,
                                     LifecycleRuntime runtime) throws LifecycleException {
        // Fails fast with NullPointerException before any connection opens. partitionName is not
        // checked here and reaches the createPartition invocation as given.
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSPartitionPlugin.create partitionName=" + partitionName);
            LifecycleUtils.debug("WLSPartitionPlugin.create  runtime=" + runtime.getRuntimeName());
            if (ctx.getProperties() != null) {
                LifecycleUtils.debug("WLSPartitionPlugin.create  context=" + ctx.getProperties().toString());
            }
        }
        // Declared before the try so the catch and finally blocks can undo changes and close the
        // session when a later step fails.
        MBeanServerConnection connection = null;
        NamedEditSession editSession = null;
        String partitionId;
        try {
            // The session owns the connector used below. Constructing it is the first step that
            // can fail, which leaves editSession null, so neither undo nor close runs.
            editSession = new NamedEditSession(runtime, ctx, wlshelper);
            // Unlike delete, update and associate, create obtains the connection through
            // wlshelper.connectToRuntime rather than asking the connector directly.
            connection = wlshelper.connectToRuntime(editSession.getConnector());
            partitionId = createWLSPartition(connection, partitionName, ctx);
            if (LifecycleUtils.isDebugEnabled()) {
                LifecycleUtils.debug("Partition " + partitionName + " created on runtime " + runtime.getRuntimeName() + " with id " + partitionId);
            }
            // A client-managed session is left pending so the caller can commit several edits
            // together. Otherwise resolve must run before saveAndActivate on the same connection.
            if (!editSession.isClientManaged()) {
                // Save & activate (if required)
                editSession.resolve(connection);
                wlshelper.saveAndActivate(connection);
            }
        } catch (Exception e) {
            // Only need to undo if the edit session is NOT client managed
            if ((editSession != null)&&(!editSession.isClientManaged())){
              // Undo is attempted only when a connection was obtained. Every failure, including a
              // LifecycleException thrown inside the try, is wrapped once more in a new
              // LifecycleException.
              if (connection!=null) wlshelper.undoUnactivatedChanges(connection);
            }
            throw new LifecycleException(e);
        } finally {
            // Finally, close the Edit session (if opened)
            try {
                // A failure to close is only logged here, so a partition already activated is
                // still reported as created.
                if (editSession != null) {
                    editSession.close();
                }
            } catch (Exception ex) {
               if (logger!=null && logger.isLoggable(Level.WARNING))
                logger.log(Level.WARNING, messageTextFormatter.errorDestroyEditSession(editSession.getName()), ex);
            }
        }
        // partitionId is always assigned when control reaches here, because any failure in the try
        // has already left the method by the rethrow.
        LifecyclePartition p = new LifecyclePartitionImpl(partitionId, partitionName, runtime.getRuntimeType(),
                                                          runtime.getRuntimeName());
        return p;
    }

    /**
     * Makes no configuration change. It only refreshes the target snapshot in ctx and returns a
     * partition whose id comes from that snapshot; the global partition gets the synthetic id.
     */
    @Override
    public LifecyclePartition migrate(String partitionName, String phase, LifecycleContext ctx,
                                      LifecycleRuntime runtime) throws LifecycleException {
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSPartitionPlugin.migrate partitionName=" + partitionName + " and phase=" + phase) ;
            LifecycleUtils.debug("WLSPartitionPlugin.migrate  runtime=" + runtime.getRuntimeName());
            if (ctx.getProperties() != null) {
                LifecycleUtils.debug("WLSPartitionPlugin.migrate  context=" + ctx.getProperties().toString());
            }
        }
        return addTargetSnapshotToPayload(partitionName, phase, ctx, runtime); // Return Partition.
    }

    /**
     * Detaches every effective target from every resource group of the partition, then destroys
     * the partition, all inside one edit session. The result is committed only when the session is
     * not client managed.
     */
    @Override
    public void delete(String partitionName, LifecycleContext ctx,
                       LifecycleRuntime runtime) throws LifecycleException {
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSPartitionPlugin.delete partitionName=" + partitionName);
            LifecycleUtils.debug("WLSPartitionPlugin.delete  runtime=" + runtime.getRuntimeName());
            if (ctx.getProperties() != null) {
                LifecycleUtils.debug("WLSPartitionPlugin.delete  context=" + ctx.getProperties().toString());
            }
        }
        MBeanServerConnection connection = null;
        NamedEditSession editSession = null;
        try {
            // Create the Edit Session
            editSession = new NamedEditSession(runtime, ctx, wlshelper);
            // Takes the connection straight from the edit session's connector, so all lookups and
            // changes below run against the edit tree.
            connection = editSession.getConnector().getMBeanServerConnection();
            //Remove all targets from partition
            ObjectName partitionObject = (ObjectName) connection.invoke(wlshelper.getCfgRootForEdit(connection), "lookupPartition",
                                                                        new Object[] { partitionName }, WLSConstants.stringSignature);
            // This LifecycleException is thrown inside the try, so it is caught below, triggers
            // the undo path and comes out wrapped in a second LifecycleException.
            if (partitionObject == null) {
                throw new LifecycleException(String.format("Partition  %s could not be found", partitionName));
            }
            // Assumes the attribute is a non-null array; a partition without groups must report an
            // empty array for the loop to be skipped cleanly.
            ObjectName[] resourceGroups = (ObjectName[]) connection.getAttribute(partitionObject, "ResourceGroups");
            // For example, a group with effective targets ms1 and cluster1 receives two
            // removeTarget calls before the partition itself is destroyed.
            for (ObjectName rg : resourceGroups) {
                ObjectName[] effectiveTargets =
                    (ObjectName[]) connection.invoke(rg, "findEffectiveTargets", new Object[] { }, new String[] { });
                for (ObjectName targetObject : effectiveTargets) {
                    connection.invoke(rg, "removeTarget", new Object[] { targetObject },
                                      WLSConstants.javaxManagementObjectNameSignature);
                }
            }
            // Delete the Partition
            connection.invoke(wlshelper.getCfgRootForEdit(connection), "destroyPartition", new Object[] { partitionObject },
                              WLSConstants.javaxManagementObjectNameSignature);
            // Commit happens only after both target removal and destruction succeed, so a failure
            // in either leaves nothing activated by this method.
            if (!editSession.isClientManaged()) {
                // Save & activate (if required)
                editSession.resolve(connection);
                wlshelper.saveAndActivate(connection);
            }
        } catch (Exception e) {
            // Need to undo only if the edit session is NOT client managed
            if ((editSession != null)&&(!editSession.isClientManaged())) {
                // Undo needs both a non-client-managed session and a live connection. If the
                // session could not be opened at all, nothing is undone.
                if (connection!=null) wlshelper.undoUnactivatedChanges(connection);
            }
            throw new LifecycleException(e);
        } finally {
            // Finally, destroy the Edit session adapter
            if (editSession != null) {
                // Here close is not wrapped in its own try, unlike in create, so an unchecked
                // failure while closing replaces any exception already propagating.
                editSession.close();
            }
        }
    }

    /**
     * Logs the request and delegates to performOperation with START. The snapshot refresh and the
     * task list both come from there.
     */
    @Override
    public List<LifecycleTask> start(String partitionName, String phase, LifecycleContext ctx,
                                     LifecycleRuntime runtime) throws LifecycleException {
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSPartitionPlugin.start partitionName=" + partitionName + " and phase=" + phase);
            LifecycleUtils.debug("WLSPartitionPlugin.start  runtime=" + runtime.getRuntimeName());
            if (ctx.getProperties() != null) {
                LifecycleUtils.debug("WLSPartitionPlugin.start  context=" + ctx.getProperties().toString());
            }
        }
        return performOperation(PartitionOperation.START, partitionName, phase, ctx, runtime);
    }

    /**
     * Also requires a non-null partitionName, which performOperation checks again. Restart only
     * applies to the whole partition; supplying resourceGroups makes performOperation reject it.
     */
    @Override
    public List<LifecycleTask> restart(String partitionName, String phase, LifecycleContext ctx,
                                       LifecycleRuntime runtime) throws LifecycleException {
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);
        Objects.requireNonNull(partitionName);
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSPartitionPlugin.restart partitionName=" + partitionName + " and phase=" + phase);
            LifecycleUtils.debug("WLSPartitionPlugin.restart  runtime=" + runtime.getRuntimeName());
            if (ctx.getProperties() != null) {
                LifecycleUtils.debug("WLSPartitionPlugin.restart  context=" + ctx.getProperties());
            }
        }
        return performOperation(PartitionOperation.RESTART, partitionName, phase, ctx, runtime);
    }

    /**
     * Delegates with QUIESCE. Whether this shuts down gracefully, with a timeout, or halts is
     * decided in quiesce from the timeout, ignoreSessions, waitForAllSessions, halt and targets
     * properties.
     */
    @Override
    public List<LifecycleTask> quiesce(String partitionName, String phase, LifecycleContext ctx,
                                       LifecycleRuntime runtime) throws LifecycleException {
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSPartitionPlugin.quiesce partitionName=" + partitionName + " and phase=" + phase);
            LifecycleUtils.debug("WLSPartitionPlugin.quiesce  runtime=" + runtime.getRuntimeName());
            if (ctx.getProperties() != null) {
                LifecycleUtils.debug("WLSPartitionPlugin.quiesce  context=" + ctx.getProperties().toString());
            }
        }
        return performOperation(PartitionOperation.QUIESCE, partitionName, phase, ctx, runtime);
    }

    /**
     * Runs a lifecycle operation on the partition, or on the named resource groups, through the
     * domain runtime server. It collects one LifecycleTask per task MBean started, then refreshes
     * the target snapshot. When source is "wls" no runtime call is made and an empty list is
     * returned after the snapshot refresh.
     */
    private  List<LifecycleTask> performOperation(PartitionOperation operation, String partitionName,
                                                  String phase, LifecycleContext ctx,
                                                  LifecycleRuntime runtime) throws LifecycleException {
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);
        Objects.requireNonNull(operation);
        Objects.requireNonNull(partitionName);
        // The property map must be non-null; a null map fails at the next line with
        // NullPointerException outside the try, so it is not wrapped.
        Map props = ctx.getProperties();
        // The source value must be a String when present, since it is cast before the try block.
        String sourceProperty = (String) props.get("source");
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSPartitionPlugin.performOperation sourceProperty=" + sourceProperty);
        }

        List<LifecycleTask> list = new ArrayList();
        // The comparison is case sensitive. A source of "WLS" still triggers the runtime
        // operation, while update compares ignoring case.
        if (!"wls".equals(sourceProperty)) {
            JMXConnector connector = null;
            try {
                // Connect to the Domain Runtime MBean Server
                connector = wlshelper.getJMXConnector(runtime, "weblogic.management.mbeanservers.domainruntime");
                MBeanServerConnection connection = wlshelper.connectToRuntime(connector);

                // Find the Partition and its Resource Groups
                String resourceGroupsProperty = (String) props.get("resourceGroups");
                // The proxy lets the typed DomainMBean and DomainRuntimeMBean getters be used
                // instead of raw invoke calls on ObjectNames.
                DomainRuntimeServiceMBean domainRuntimeService =
                    (DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(connection,
                                                                                              new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME));
                DomainMBean domainMBean = domainRuntimeService.getDomainConfiguration();
                DomainRuntimeMBean domainRuntime  = domainRuntimeService.getDomainRuntime();
                DomainPartitionRuntimeMBean domainPartitionRuntime = domainRuntime.lookupDomainPartitionRuntime(partitionName);

                // An unknown partition name stops the operation before any task starts; the plain
                // Exception is wrapped in a LifecycleException by the catch below.
                if (domainPartitionRuntime == null) {
                    throw new Exception(messageTextFormatter.noDomainPartition(partitionName));
                }

                PartitionLifeCycleRuntimeMBean partitionMbean =  domainPartitionRuntime.getPartitionLifeCycleRuntime();

                // Perform the Operation on the Partition (entire) or Selected Resource Groups
                if (resourceGroupsProperty == null) {
                    // Holds the single task for a whole-partition operation; op is the operation
                    // name recorded in the returned task's properties.
                    PartitionLifeCycleTaskRuntimeMBean taskMBean =  null;
                    String op = null;
                    switch (operation) {
                    case QUIESCE:
                        op = "quiescePartition";
                        // quiesce returns Object because it serves both partitions and resource
                        // groups. For "quiescePartition" it only ever returns a partition task, so
                        // the cast holds.
                        taskMBean = (PartitionLifeCycleTaskRuntimeMBean) quiesce (op, ctx, partitionMbean, domainMBean);
                        break;
                    case START:
                        op = "startPartition";
                        // Both entries are written into the caller's own property map.
                        // hasNonDynamicProperties="true" makes the snapshot at the end of this
                        // method add the NonDynamicProperties list.
                        props.put("operation", "startPartition");
                        props.put("hasNonDynamicProperties", "true");
                        // boot is chosen only when the property reads as true, whether it is
                        // stored as a String or as a StringPropertyValue. Any other value starts
                        // the partition normally.
                        if (isPropertyValue(props, "boot")) {
                            TargetMBean [] targets = getTargetMBeans(props, domainMBean);
                            // getTargetMBeans returns null when no targets property is usable. For
                            // example, targets absent or "," gives null and an untargeted boot,
                            // while "ms1" gives boot on that single target.
                            taskMBean = (targets == null)? partitionMbean.boot() : partitionMbean.boot(targets);
                        } else {
                            taskMBean =  partitionMbean.start();
                        }
                        break;
                    case RESTART:
                        op = "restartPartition";
                        props.put("operation", "restartPartition");
                        props.put("hasNonDynamicProperties", "true");
                        // Restart uses forceRestart and also records the operation and non-dynamic
                        // flag, as START does.
                        taskMBean =  partitionMbean.forceRestart();
                        break;
                    default:
                        throw new LifecycleException("Invalid operation : " + operation);
                    }
                    // Each task records its WebLogic task name, the operation and the partition
                    // name reported by the task MBean.
                    list.add(getLifecycleTask(taskMBean.getName(), op,
                                              "partitionName", taskMBean.getPartitionName()));
                } else {
                    // Names are not trimmed: "rg1, rg2" looks up "rg1" and " rg2", so the second
                    // lookup would miss a group named rg2.
                    String[] resourceGroups = resourceGroupsProperty.split(",");
                    for (String resourceGroup : resourceGroups) {
                        ResourceGroupLifeCycleRuntimeMBean resourceMbean =
                            partitionMbean.lookupResourceGroupLifeCycleRuntime(resourceGroup);
                        // Unknown groups are skipped without error, so the returned list can be
                        // shorter than the name list or even empty.
                        if (resourceMbean != null) {
                            ResourceGroupLifeCycleTaskRuntimeMBean taskMBean = null;
                            String op = null;
                            switch (operation) {
                            case QUIESCE:
                                op = "quiesceResourceGroup";
                                // For "quiesceResourceGroup", quiesce only returns resource group
                                // task MBeans, which makes this cast hold.
                                taskMBean = (ResourceGroupLifeCycleTaskRuntimeMBean) quiesce(op, ctx, resourceMbean, domainMBean);
                                break;
                            case START:
                                op = "startResourceGroup";
                                taskMBean =  resourceMbean.start();
                                break;
                            // RESTART lands here, but only once a named group is actually found.
                            // If none of the names resolve, RESTART returns an empty list without
                            // throwing.
                            default:
                                throw new LifecycleException("Invalid operation : " + operation);
                            }
                            list.add(getLifecycleTask(taskMBean.getName(), op,
                                                      "resourceGroup",
                                                      taskMBean.getResourceGroupName()));
                        }
                    }
                }
            } catch (Exception ex) {
                // Every failure, including the LifecycleExceptions thrown above, is re-wrapped, so
                // callers may see a LifecycleException whose cause is another LifecycleException.
                throw new LifecycleException(ex);
            } finally {
                // The connector is handed to closeJMXConnection even when getJMXConnector itself
                // failed and left it null.
                wlshelper.closeJMXConnection(connector);
            }
        }
        // Update the Target snapshot in the Context payload before returning the status
        addTargetSnapshotToPayload(partitionName, phase, ctx, runtime);
        // The snapshot opens its own connectors after this method's connector is closed. A failure
        // there propagates even though the operation has already been started.
        return list;

    }

    /**
     * Chooses how to shut down a partition or resource group from context properties, after
     * checking that type matches the MBean kind. For example, timeout "30", ignoreSessions "false"
     * and no waitForAllSessions gives shutdown(30, false). Adding waitForAllSessions "true" gives
     * shutdown(30, false, true). With no timeout, a partition may halt, and otherwise the target
     * is shut down with defaults.
     */
    private Object quiesce (String type, LifecycleContext ctx, RuntimeMBean mbean,
                            DomainMBean domainMBean) throws Exception {
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(type);
        Objects.requireNonNull(mbean);
        Objects.requireNonNull(domainMBean);
        // Check MBean type to ensure it is a PartitionLifeCycleRuntimeMBean or ResourceGroupLifeCycleRuntimeMBean
        if (type.equals("quiescePartition")) {
            if (!(mbean instanceof PartitionLifeCycleRuntimeMBean)) {
                throw new LifecycleException(messageTextFormatter.invalidMBeanQuiesce(type));
            }
        } else if (type.equals("quiesceResourceGroup")) {
            if (!(mbean instanceof ResourceGroupLifeCycleRuntimeMBean)) {
                throw new LifecycleException(messageTextFormatter.invalidMBeanQuiesce(type));
            }
        } else {
            throw new LifecycleException(messageTextFormatter.invalidTypeQuiesce(type));
        }
        Map properties = ctx.getProperties();
        // The property may be stored either as a plain String or as a StringPropertyValue;
        // getPropertyValue accepts both.
        String value = getPropertyValue(properties, "timeout");
        if (value != null) {
            // A non-numeric timeout throws NumberFormatException, which performOperation wraps in
            // a LifecycleException.
            int timeout = Integer.parseInt(value);
            value = getPropertyValue(properties, "ignoreSessions");
            // A timeout is only accepted together with ignoreSessions; supplying timeout alone is
            // rejected with a message.
            if (value == null) {
                throw new LifecycleException(messageTextFormatter.ignoreSessionError());
            } else {
                // Boolean.valueOf treats anything other than "true", ignoring case, as false. For
                // example, "yes" means sessions are not ignored.
                boolean ignoreSession = Boolean.valueOf(value);
                value = getPropertyValue(properties, "waitForAllSessions");
                if (value == null) {
                    // Without waitForAllSessions the two-argument shutdown overload is used.
                    // Otherwise the three-argument form below passes the parsed flag.
                    return (type.equals("quiescePartition"))?
                        ((PartitionLifeCycleRuntimeMBean) mbean).shutdown(timeout, ignoreSession) :
                        ((ResourceGroupLifeCycleRuntimeMBean) mbean).shutdown(timeout, ignoreSession);
                }
                boolean waitForAllSessions = Boolean.valueOf(value);
                return (type.equals("quiescePartition"))?
                    ((PartitionLifeCycleRuntimeMBean)
                     mbean).shutdown(timeout, ignoreSession, waitForAllSessions) :
                    ((ResourceGroupLifeCycleRuntimeMBean)
                     mbean).shutdown(timeout, ignoreSession, waitForAllSessions);
            }
        } else {
            // Without a timeout, halt only applies to partitions. A resource group quiesce always
            // falls through to a plain shutdown.
            if (type.equals("quiescePartition")) {
                // halt is honoured only when the property reads as true. Its targets come from the
                // same comma-separated targets property used by boot.
                if (isPropertyValue(properties, "halt")) {
                    TargetMBean [] targets = getTargetMBeans(properties, domainMBean);
                    // An unusable or absent targets value yields null here, which means halt on
                    // all of the partition's targets.
                    return (targets == null || targets.length == 0)?
                        ((PartitionLifeCycleRuntimeMBean) mbean).halt() :
                        ((PartitionLifeCycleRuntimeMBean) mbean).halt(targets);
                } else {
                    // The default quiesce is a plain shutdown with no arguments when neither
                    // timeout nor halt is given.
                    return ((PartitionLifeCycleRuntimeMBean) mbean).shutdown();
                }
            } else {
                return ((ResourceGroupLifeCycleRuntimeMBean) mbean).shutdown();
            }
        }
    }

    /**
     * Absent or unsupported values count as false. Only a value Boolean.valueOf reads as true,
     * such as "TRUE", gives true.
     */
    private boolean isPropertyValue(Map properties, String key) {
        String value = getPropertyValue(properties, key);
        return (value == null) ? false: Boolean.valueOf(value);
    }

    /**
     * Resolves the comma-separated targets property into domain TargetMBeans in the given order.
     * Any unknown name aborts with a LifecycleException. For example, "ms1,cluster1" gives two
     * MBeans, while "," splits into an empty array and returns null.
     */
    private TargetMBean[] getTargetMBeans(Map properties, DomainMBean domainMBean) throws LifecycleException {
        String targetsValue = getPropertyValue(properties, "targets");
        if (targetsValue != null) {
            String [] targets = targetsValue.split(",");
            // String.split drops trailing empty strings, so an input made only of commas produces
            // a zero-length array and falls through to null.
            if (targets.length > 0) {
                TargetMBean [] targetMBeans = new TargetMBean [targets.length];
                for (int i = 0; i < targets.length; i++) {
                    targetMBeans[i] = domainMBean.lookupTarget(targets[i]);
                    if (targetMBeans [i] == null) {
                        throw  new LifecycleException(messageTextFormatter.invalidTarget(targets[i]));
                    }
                }
                return targetMBeans;
            }
        }
        return null;
    }

    /**
     * Normalises a property to a String. Plain Strings are returned as is and StringPropertyValue
     * is unwrapped; any other type, or a missing key, yields null. The map itself must be
     * non-null.
     */
    private String getPropertyValue(Map properties, String key) {
        Objects.requireNonNull(properties);
        Object value = properties.get(key);
        if (value != null) {
            if (value instanceof String) {
                return (String) value;
            } else if (value instanceof StringPropertyValue) {
                return ((StringPropertyValue) value).getValue();
            }
        }
        return null;
    }

    /**
     * Builds the task descriptor returned to callers. It holds three entries, operation, the
     * identifying key and value (partitionName or resourceGroup) and taskname, and is tagged with
     * the "wls" plugin type.
     */
    private LifecycleTask getLifecycleTask(String name, String operation, String key, String value) {
        Map properties = new HashMap();
        properties.put("operation", operation);
        properties.put(key,  value);
        properties.put("taskname", name);
        return new LifecycleTaskImpl(properties, "wls");
    }

    /**
     * Applies context properties to an existing partition in one edit session, or only refreshes
     * the snapshot. The snapshot-only path is taken when source is "wls", ignoring case, or when
     * the partition is the global domain partition. For the global case an edit session is still
     * opened and closed, but nothing is saved or activated.
     */
    @Override
    public LifecyclePartition update(String partitionName, LifecycleContext ctx,
                                     LifecycleRuntime runtime) throws LifecycleException {
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);

        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSPartitionPlugin.update partitionName=" + partitionName);
            LifecycleUtils.debug("WLSPartitionPlugin.update  runtime=" + runtime.getRuntimeName());
            if (ctx.getProperties() != null) {
                LifecycleUtils.debug("WLSPartitionPlugin.update  context=" + ctx.getProperties().toString());
            }
        }
        // The property map must be non-null, and source must be a String if present, because both
        // are read outside any try block.
        Map props = ctx.getProperties();
        String sourceProperty = (String) props.get("source");
        boolean isSourceOOB = false;
        if (sourceProperty != null) {
          if (sourceProperty.equalsIgnoreCase("wls")) isSourceOOB =true;
        }
        if (LifecycleUtils.isDebugEnabled()) {
          LifecycleUtils.debug("WLSPartitionPlugin.update isSourceOOB=" + isSourceOOB);
        }
        String partitionId = null;

        if (!isSourceOOB){

            String id = null;
            MBeanServerConnection connection = null;
            NamedEditSession editSession = null;
            try {
                // Create the Edit Session
                editSession = new NamedEditSession(runtime, ctx, wlshelper);
                connection = editSession.getConnector().getMBeanServerConnection();
                ObjectName partitionObject = null;
                // The runtime must already know the partition; a null result fails at getId with
                // NullPointerException, which is caught and wrapped.
                LifecyclePartition lifecyclePartition = runtime.getPartition(partitionName);
                id = lifecyclePartition.getId();
                // Both the name and the synthetic id must match. For runtime name r1 of type T,
                // that means name "r1-DOMAIN" and id "Tr10".
                if (partitionName.equals(getGlobalPartitionName(runtime)) &&
                    id.equals(runtime.getRuntimeType() + runtime.getRuntimeName() + "0")) {
                    // Global partition: only refresh the target snapshot
                    partitionId = id;
                    // The global partition has no partition MBean, so only the domain-level
                    // snapshot is written into ctx.
                    addTargetSnapshotToPayload(getGlobalPartitionName(runtime), null, ctx, runtime);
                } else {
                    // The partition is looked up in the edit tree, so changes made earlier in a
                    // client-managed session are visible to this update.
                    partitionObject = (ObjectName) connection.invoke(wlshelper.getCfgRootForEdit(connection), "lookupPartition",
                                                                 new Object[] { partitionName }, WLSConstants.stringSignature);
                    // updateWLSPartition takes the snapshot before the commit below, so the
                    // snapshot is written before this update is activated.
                    partitionId = updateWLSPartition(connection, partitionObject, ctx, runtime);
                    if (!editSession.isClientManaged()) {
                        // Save & activate (if required)
                        editSession.resolve(connection);
                        wlshelper.saveAndActivate(connection);
                    }
                }
            } catch (Exception e) {
                // Undo unactivated changes only for a non-client-managed edit session
                if (!partitionName.equals(getGlobalPartitionName(runtime)) &&
                    !(runtime.getRuntimeType() + runtime.getRuntimeName() + "0").equals(id) &&
                    (connection != null)) {
                    // Undo is skipped for the global partition, which never made edits. When the
                    // failure happened before id was assigned, id is still null, so the id
                    // comparison is false and undo still runs for a normal partition.
                    if (editSession != null && !editSession.isClientManaged()) {
                        wlshelper.undoUnactivatedChanges(connection);
                    }
                }
                throw new LifecycleException(e);
            } finally {
                // Finally, close the Edit session (if opened)
                if (editSession != null) {
                    editSession.close();
                }
            }
            // The returned id is the PartitionID read back from the edit tree by
            // updateWLSPartition, or the synthetic id for the global partition.
            return new LifecyclePartitionImpl(partitionId, partitionName, runtime.getRuntimeType(), runtime.getRuntimeName());
        } else {
            // Otherwise return the Partition .
            LifecyclePartition partitionInfo = addTargetSnapshotToPayload(partitionName, null, ctx, runtime);
            // For a change that originated in WebLogic, the partition returned is the one built by
            // the snapshot, with its id read from the runtime or edit tree.
            return partitionInfo;
        }
    }

    /**
     * Links a WebLogic partition (partition1) to another partition according to partition2's type.
     * "database" writes JDBC overrides and resources in an edit session. "otd" only checks that no
     * runtime of the partition needs a restart and refreshes the snapshot. Every other type is
     * ignored.
     */
    @Override
    public void associate(LifecycleContext ctx, LifecyclePartition partition1, LifecyclePartition partition2,
                          LifecycleRuntime runtime) throws LifecycleException {
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);
        Objects.requireNonNull(partition1);
        Objects.requireNonNull(partition2);
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSPartitionPlugin.associate  runtime=" + runtime.getRuntimeName());
            LifecycleUtils.debug("WLSPartitionPlugin.associate  partition1=" + partition1.getPartitionName());
            LifecycleUtils.debug("WLSPartitionPlugin.associate  partition2=" + partition2.getPartitionName());
            if (ctx.getProperties() != null) {
                LifecycleUtils.debug("WLSPartitionPlugin.associate  context=" + ctx.getProperties().toString());
            }
        }
        // partition1 must be of type "wls", ignoring case. A null type on either partition fails
        // with NullPointerException, because the switch below also rejects a null string.
        if (!partition1.getPartitionType().equalsIgnoreCase("wls")) {
            throw new LifecycleException(messageTextFormatter.associateNoWLSPartition());
        }
        Map props = ctx.getProperties();
        String otherPartitionType = partition2.getPartitionType();
        switch (otherPartitionType) {
        case "database": {
            if (LifecycleUtils.isDebugEnabled()) {
                LifecycleUtils.debug("Associating with database : partition1 = " + partition1.getPartitionName() +
                                     " partition2 = " + partition2.getPartitionName());
            }
            MBeanServerConnection connection = null;
            NamedEditSession editSession = null;
            try {
                // Create the Edit Session
                editSession = new NamedEditSession(runtime, ctx, wlshelper);
                connection = editSession.getConnector().getMBeanServerConnection();
                ObjectName partitionObject =
                    (ObjectName) connection.invoke(wlshelper.getCfgRootForEdit(connection), "lookupPartition",
                                                   new Object[] { partition1.getPartitionName() },
                                                   WLSConstants.stringSignature);
                // The override is only written when jdbcSystemResourceOverride is a String and pdb
                // is a Map. The resources below need both jdbcSystemResource and pdb as Maps, so
                // missing properties make these calls do nothing.
                addJDBCSsytemResourceOverride(connection, props.get("jdbcSystemResourceOverride"),
                                              props.get("pdb"), partitionObject);
                addJDBCSystemResource(connection, props.get("jdbcSystemResource"),
                                      props.get("pdb"), partitionObject);
                // Overrides and resources are committed together, so a failure in either leaves
                // neither activated when the session is not client managed.
                if (!editSession.isClientManaged()) {
                    // Save & activate (if required)
                    editSession.resolve(connection);
                    wlshelper.saveAndActivate(connection);
                }
            } catch (Exception ex) {
                // Only need to undo if the edit session is NOT client managed
                if ((editSession != null)&&(!editSession.isClientManaged())){
                    if (connection!=null) wlshelper.undoUnactivatedChanges(connection);
                }
                throw new LifecycleException(ex);
            } finally {
                // Finally, close the Edit session (if opened)
                if (editSession != null) {
                    editSession.close();
                }
            }
            break;
        }

        case "otd": {
            if (LifecycleUtils.isDebugEnabled()) {
                LifecycleUtils.debug("Associating with otd : partition1 = " + partition1.getPartitionName() +
                                     " partition2 = " + partition2.getPartitionName());
            }
            JMXConnector connector = null;
            try {
                // This branch only reads, so it uses the domain runtime server and no edit
                // session.
                connector = wlshelper.getJMXConnector(runtime, "weblogic.management.mbeanservers.domainruntime");
                MBeanServerConnection connection = wlshelper.connectToRuntime(connector);
                // Find the Partition
                ObjectName partitionObject =
                    (ObjectName) connection.invoke(wlshelper.getDomainRootFromDomainRuntimeService(connection),
                                                   "lookupPartition", new Object[] { partition1.getPartitionName() },
                                                   WLSConstants.stringSignature);
                // A null lookup result fails here and is wrapped as a LifecycleException.
                String partitionName = (String) connection.getAttribute(partitionObject, "Name");
                DomainRuntimeServiceMBean domainRuntimeService =
                    (DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(connection,
                                                                                              new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME));
                PartitionRuntimeMBean[] partitionRuntimes =
                    domainRuntimeService.findPartitionRuntimes(partitionName);
                for (PartitionRuntimeMBean partitionRuntime : partitionRuntimes) {
                    // A single runtime that needs a restart aborts the association before the
                    // snapshot is taken.
                    if (partitionRuntime.isRestartRequired()) {
                        throw new Exception(messageTextFormatter.cannotAssociate(partitionName));
                    }
                }
                // Update the Target snapshot in the Context payload before returning the status
                addTargetSnapshotToPayload(partitionName, null, ctx, runtime);
            } catch (Exception ex) {
                throw new LifecycleException(ex);
            } finally {
                wlshelper.closeJMXConnection(connector);
            }
            break;
        }
        default:
            // Unrecognised partition types are accepted silently, with no edit session or
            // snapshot.
            break;
        }
    }

    /**
     * Fills ctx["resourceGroups"] with a sorted map keyed by group name. Each value holds an
     * "EffectiveTargets" list, with one traversal map per target shaped as {Type: {Name:
     * {attribute: value}}}. Cluster and server entries are then enriched with runtime server and
     * machine details when both runtime connections are given. The groups are read from connection
     * first, falling back to drtconnection when the partition MBean is not registered there.
     */
    private void getClusterInfo(LifecycleContext partition1Ctx, MBeanServerConnection connection,
                                ObjectName partitionObject, MBeanServerConnection rtconnection,
                                MBeanServerConnection drtconnection) throws Exception {
        ObjectName[] resourceGroups;

        // Get all Resource Groups details
        try {
            resourceGroups =
                (ObjectName[]) connection.getAttribute(partitionObject, "ResourceGroups");
        } catch (InstanceNotFoundException ex) {
            // The fallback only covers reading the group list. findEffectiveTargets and the
            // traversal below still use connection.
            resourceGroups = (ObjectName[]) drtconnection.getAttribute(partitionObject, "ResourceGroups");
        }

        // Get targets for each Resource Group
        if (resourceGroups != null) {
            // This replaces whatever "resourceGroups" the caller passed in, so after a snapshot
            // the key holds this nested output map instead of the input.
            Map<String, Object> rgMap = new TreeMap();
            partition1Ctx.getProperties().put("resourceGroups", rgMap);
            for (ObjectName rgObject : resourceGroups) {
                if (LifecycleUtils.isDebugEnabled()) {
                    LifecycleUtils.debug("Resource Group : " + rgObject.getCanonicalName());
                }

                Map<String, Object> targetMap = new TreeMap();
                // Groups are keyed by the Name key property of their ObjectName, so the map order
                // follows group names.
                rgMap.put(rgObject.getKeyProperty("Name"), targetMap);
                ObjectName[] effectiveTargets =
                    (ObjectName[]) connection.invoke(rgObject, "findEffectiveTargets", new Object[] { }, new String[] { });
                List<Map<String, Object>> effectiveTargetsList = new ArrayList<Map<String, Object>>(effectiveTargets.length);
                targetMap.put("EffectiveTargets", effectiveTargetsList);
                for (ObjectName effectiveTargetObj : effectiveTargets) {
                    Map<String, Object> effectiveTargetMap = new TreeMap();
                    effectiveTargetsList.add(effectiveTargetMap);
                    Map validateObjectPresence = new TreeMap();
                    // A fresh visited map per effective target means MBeans shared by several
                    // targets, such as a common machine, are expanded again under each target.
                    mbeanTraversal(effectiveTargetObj, connection, effectiveTargetMap, validateObjectPresence);
                    //Get ClusterInfo if the effective target contains one
                    if (effectiveTargetMap.containsKey("Cluster") && rtconnection != null &&
                        drtconnection != null) {
                        //Iterate over all the clusters
                        Object clusterMapObj = effectiveTargetMap.get("Cluster");
                        // The traversal stores referenced clusters under "Cluster" as a map from
                        // cluster name to that cluster's attribute map.
                        if (clusterMapObj != null && clusterMapObj instanceof Map) {
                            Map clusterMap = (Map)clusterMapObj;
                            Set<String> clusterNames = clusterMap.keySet();
                            for (String clusterName : clusterNames) {
                                    Map clusterKeys = (Map)clusterMap.get(clusterName);
                                    // The cluster's traversal entry gets its "Server" key replaced
                                    // by runtime details for every server configured in that
                                    // cluster.
                                    Map serversMap = getServersInformation(clusterName, clusterMap, rtconnection, drtconnection);
                                    if (serversMap!= null) {
                                        clusterKeys.put("Server", serversMap);
                                    }
                            }
                        }
                    }

                    // Servers targeted directly, rather than through a cluster, get their
                    // traversal map replaced by runtime details as well.
                    if (effectiveTargetMap.containsKey("Server") && rtconnection != null &&
                        drtconnection != null) {

                            Object serverMapObj = effectiveTargetMap.get("Server");
                            if (serverMapObj != null && serverMapObj instanceof Map) {
                                Map serverMap = (Map)serverMapObj;
                                Set<String> serverNames = serverMap.keySet();
                                for (String serverName : serverNames) {
                                    Map runtimeServerInfo =
                                        getServerInformation(serverName, rtconnection,
                                                            drtconnection);
                                    if (runtimeServerInfo != null &&
                                        runtimeServerInfo.containsKey(serverName)) {
                                        // getServerInformation keys its result by the configured
                                        // server name, so the replacement only happens when that
                                        // name matches the traversal key.
                                        serverMap.put(serverName, runtimeServerInfo.get(serverName));
                                    }
                                }
                            } else if(LifecycleUtils.isDebugEnabled()){
                                LifecycleUtils.debug("serverMapObj is null or not of instance Map");
                            }
                        }

                }
            }
        }
    }

    /**
     * Returns true when any entry under "DynamicServers" has a DynamicClusterSize above zero. For
     * example, {"DynamicServers": {"ds": {"DynamicClusterSize": 2}}} gives true and a size of 0
     * gives false. The size must be stored as an Integer.
     */
    private boolean isDynamicCluster(Map clusterKeys) {

        boolean isDynamic = false;
        Set<String> clusterKeyNames = clusterKeys.keySet();
        for (String clusterKeyName : clusterKeyNames) {
            if (clusterKeyName.equals("DynamicServers")) {
                Object dynamicServersObj = clusterKeys.get("DynamicServers");
                if (dynamicServersObj instanceof Map) {
                    Map dynamicServersMap = (Map)dynamicServersObj;
                    Set<String> keySet = dynamicServersMap.keySet();
                    for (String key : keySet) {
                        Object clusterObj = dynamicServersMap.get(key);
                        if (clusterObj instanceof Map) {
                            Map clusterMap = (Map)clusterObj;
                            if (clusterMap.containsKey("DynamicClusterSize")) {
                                int dynSize = (Integer)clusterMap.get("DynamicClusterSize");
                                if (dynSize > 0) {
                                    isDynamic = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return isDynamic;
    }

    /**
     * Collects runtime details for one server, keyed by its configured name, and adds its
     * machine's attribute tree under "Machine". Any failure is only logged at debug level and
     * yields an empty or partial map. For example, an unknown server name fails at getName and
     * returns an empty map.
     */
    private Map getServerInformation(String serverName, MBeanServerConnection rtconnection,
                                           MBeanServerConnection drtconnection){
        Map serversMap = new java.util.TreeMap();
        try {
            Map properties = new HashMap();
            properties.put("managedserver", serverName);
            ServerMBean serverMBean =
                getActiveDomainMBean(rtconnection).lookupServer(serverName);
            // Details come from the domain runtime server, while the ServerMBean and machine come
            // from the runtime server's active domain configuration.
            Map ret = wlshelper.getServerMBeanDetails(drtconnection, properties, false);
            if (ret != null) {
                // Copies address and port under ListenAddress and ListenPort, so consumers that
                // expect the configuration attribute names find them too.
                if (ret.containsKey("address")) {
                    ret.put("ListenAddress", ret.get("address"));
                }
                if (ret.containsKey("port")) {
                    ret.put("ListenPort", ret.get("port"));
                }
                serversMap.put(serverMBean.getName(), ret);
                Map machinesMap = new TreeMap();
                // Machine is added as an empty map even when the server has no machine.
                ret.put("Machine", machinesMap);
                MachineMBean machine = serverMBean.getMachine();
                if (machine != null) {
                    Map<String, Object> machineMap = new TreeMap();
                    machinesMap.put(machine.getName(), machineMap);
                    Map validateObjectPresence = new TreeMap();
                    mbeanTraversal(machine.getObjectName(), rtconnection, machineMap,
                                   validateObjectPresence);
                }
            }
        } catch (Exception e) {
            if (LifecycleUtils.isDebugEnabled()) {
                  LifecycleUtils.debug("Exception encountered when getting server information for server " + serverName, e);
            }
        }
        return serversMap;
    }

    /**
     * Same per-server enrichment as getServerInformation, applied to every server the named
     * cluster has in the active domain configuration. A failing server is printed and skipped, so
     * the others are still reported. An unknown cluster yields an empty map.
     */
    private Map getServersInformation(String clusterName, Map clusterMap,
                                      MBeanServerConnection rtconnection,
                                      MBeanServerConnection drtconnection) {

        Map serversMap = new java.util.TreeMap();
        try {

            ClusterMBean configClusterMBean =
                    getActiveDomainMBean(rtconnection).lookupCluster(clusterName);
            if (configClusterMBean != null) {
                for (ServerMBean serverMBean : configClusterMBean.getServers()) {
                    try {
                        Map properties = new HashMap();
                        properties.put("managedserver", serverMBean.getName());
                        Map ret = wlshelper.getServerMBeanDetails(drtconnection, properties, false);
                        if (ret != null) {
                            if (ret.containsKey("address")) {
                                ret.put("ListenAddress", ret.get("address"));
                            }
                            if (ret.containsKey("port")) {
                                ret.put("ListenPort", ret.get("port"));
                            }
                            serversMap.put(serverMBean.getName(), ret);
                            Map machinesMap = new TreeMap();
                            ret.put("Machine", machinesMap);
                            MachineMBean machine = serverMBean.getMachine();
                            if (machine != null) {
                                Map<String, Object> machineMap = new TreeMap();
                                machinesMap.put(machine.getName(), machineMap);
                                Map validateObjectPresence = new TreeMap();
                                mbeanTraversal(machine.getObjectName(), rtconnection, machineMap,
                                               validateObjectPresence);
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serversMap;
    }

    /**
     * Records the partition's AvailableTargets and DefaultTargets as lists of target names in ctx,
     * replacing any input values under those keys. Both attributes must be non-null arrays.
     */
    private void getTargets(LifecycleContext ctx, MBeanServerConnection connection, ObjectName partitionObject) throws Exception {
        // Get all targets
        ObjectName[] availableTargetObjects =
            (ObjectName[]) connection.getAttribute(partitionObject, "AvailableTargets");
        List<String> availableTargets = new ArrayList<String>();
        for (ObjectName availableTarget : availableTargetObjects) {
            String name = availableTarget.getKeyProperty("Name");
            availableTargets.add(name);
        }

        ctx.getProperties().put("availableTargets", availableTargets);

        ObjectName[] defaultTargetObjects =
            (ObjectName[]) connection.getAttribute(partitionObject, "DefaultTargets");
        List<String> defaultTargets = new ArrayList<String>();
        for (ObjectName defaultTarget : defaultTargetObjects) {
            String name = defaultTarget.getKeyProperty("Name");
            defaultTargets.add(name);
        }
        ctx.getProperties().put("defaultTargets", defaultTargets);
    }

    /**
     * The partition's Parent is the domain, and its Name key property is stored as ctx["domain"].
     */
    private void getDomainInfo(LifecycleContext ctx, MBeanServerConnection connection, ObjectName partitionObject) throws Exception {
        // Get the Domain Name
        ObjectName domain = (ObjectName) connection.getAttribute(partitionObject, "Parent");
        ctx.getProperties().put("domain", domain.getKeyProperty("Name"));
    }

    /**
     * Undoes an association with a database partition by removing the named JDBC override and the
     * JDBC resources listed per resource group. A null or empty property map, or any other
     * partition type, means no edit session is opened and nothing changes. Unlike associate,
     * partition1's type is not checked.
     */
    @Override
    public void dissociate(LifecycleContext ctx, LifecyclePartition partition1, LifecyclePartition partition2,
                           LifecycleRuntime runtime) throws LifecycleException {
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);
        Objects.requireNonNull(partition1);
        Objects.requireNonNull(partition2);
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSPartitionPlugin.dissociate  runtime=" + runtime.getRuntimeName());
            LifecycleUtils.debug("WLSPartitionPlugin.dissociate  partition1=" + partition1.getPartitionName());
            LifecycleUtils.debug("WLSPartitionPlugin.dissociate  partition2=" + partition2.getPartitionName());
            if (ctx.getProperties() != null) {
                LifecycleUtils.debug("WLSPartitionPlugin.dissociate  context=" + ctx.getProperties().toString());
            }
        }
        Map props = ctx.getProperties();
        String otherPartitionType = partition2.getPartitionType();
        MBeanServerConnection connection = null;
        NamedEditSession editSession = null;
        try {
            switch (otherPartitionType) {
            case "database": {
                // Requiring properties keeps the edit session from being opened when there is
                // nothing to remove.
                if (props != null && !props.isEmpty()) {
                    // Create the Edit Session
                    editSession = new NamedEditSession(runtime, ctx, wlshelper);
                    connection = editSession.getConnector().getMBeanServerConnection();
                    ObjectName partitionObject =
                        (ObjectName) connection.invoke(wlshelper.getCfgRootForEdit(connection), "lookupPartition",
                                                       new Object[] { partition1.getPartitionName() },
                                                       WLSConstants.stringSignature);
                    removeJDBCSystemResourceOverrides(connection, props.get("jdbcSystemResourceOverride"),
                                                      partitionObject);
                    removeJDBCSystemResource(connection, props.get("jdbcSystemResource"),
                                             partitionObject);
                    // Removal is committed only when both steps succeed and the session is not
                    // client managed.
                    if (!editSession.isClientManaged()) {
                        // Save & activate (if required)
                        editSession.resolve(connection);
                        wlshelper.saveAndActivate(connection);
                    }
                }
                break;
            }
            default:
                //do nothing
            }
        } catch (Exception e) {
            // Only need to undo if the edit session is NOT client managed
            if (connection != null) {
                // Undo is only possible once the database branch has opened a session and obtained
                // its connection.
                if (editSession != null && !editSession.isClientManaged()) {
                    wlshelper.undoUnactivatedChanges(connection);
                }
            }
            throw new LifecycleException(e);
        } finally {
            // Finally, close the Edit session (if opened)
            if (editSession != null) {
                editSession.close();
            }
        }
    }

    // Private Helper Methods

    private String updateWLSPartition(MBeanServerConnection connection, ObjectName partitionObject, LifecycleContext ctx,
                                      LifecycleRuntime runtime) throws Exception {
        // Applies context properties to an existing partition in a fixed order: resource groups,
        // JDBC override, JDBC resources, available and default targets, realm, identity domain and
        // work manager. It then refreshes the snapshot and returns the PartitionID. Targets are
        // only added here, never removed, so existing targets stay.
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);

        Map props = ctx.getProperties();
        // availableTargets may be a List or a comma-separated String, but defaultTargets,
        // securityRealm, primaryIdentityDomain and workManager must be Strings or the casts fail.
        Object availableTargets = props.get("availableTargets");
        String defaultTargets = (String) props.get("defaultTargets");
        String securityRealm = (String) props.get("securityRealm");
        String primaryIdentityDomain = (String) props.get("primaryIdentityDomain");
        String workManager = (String) props.get("workManager");
        // Process Resource Groups.
        processResourceGroups(connection, props.get("resourceGroups"), partitionObject);
        // Process jdbcSystemResourceOverride
        addJDBCSsytemResourceOverride(connection, props.get("jdbcSystemResourceOverride"),
                                      props.get("pdb"), partitionObject);
        // Process jdbcSystemResource
        addJDBCSystemResource(connection, props.get("jdbcSystemResource"),
                              props.get("pdb"), partitionObject);
        processAvailableTargets(connection, availableTargets, partitionObject);
        processDefaultTargets(connection, defaultTargets, partitionObject);
        processSecurityRealm(connection, securityRealm, partitionObject);
        processPrimaryIdentityDomain(connection, primaryIdentityDomain, partitionObject);
        processWorkManager(connection, workManager, partitionObject);
        // The name is read back from the MBean so the snapshot uses the partition's actual name.
        String partitionName = (String) connection.getAttribute(partitionObject, "Name");
        // Update the targets snapshot before returning.
        addTargetSnapshotToPayload(partitionName, null, ctx, runtime);
        // The PartitionID is read after the snapshot but still before update commits the edit
        // session.
        String partitionId = (String) connection.getAttribute(partitionObject, "PartitionID");
        return partitionId;
    }

    /**
     * Creates the partition, from a template when partitionTemplate is set, then applies the same
     * properties as updateWLSPartition. Here targets are processed before resource groups, and no
     * snapshot is taken. It returns the PartitionID assigned in the edit tree.
     */
    private String createWLSPartition(MBeanServerConnection connection, String partitionName,
                                      LifecycleContext ctx) throws Exception {
        Objects.requireNonNull(ctx);
        Map props = ctx.getProperties();
        Object availableTargets = props.get("availableTargets");
        String defaultTargets = (String) props.get("defaultTargets");
        String securityRealm = (String) props.get("securityRealm");
        String primaryIdentityDomain = (String) props.get("primaryIdentityDomain");
        String workManager = (String) props.get("workManager");
        String partitionTemplate = (String) props.get("partitionTemplate");
        ObjectName partitionObject;
        // Create the Partition
        if (partitionTemplate != null) {
            // A named template must exist in the edit tree, or createPartitionFromTemplate throws
            // before anything is created.
            partitionObject = createPartitionFromTemplate(connection, partitionTemplate, partitionName);
        } else {
            // Without a template the partition is created empty under the edit root, and
            // everything else comes from the properties below.
            partitionObject = (ObjectName) connection.invoke(wlshelper.getCfgRootForEdit(connection),
                                                             "createPartition", new Object[] { partitionName },
                                                             WLSConstants.stringSignature);
        }
        processAvailableTargets(connection, availableTargets, partitionObject);
        processDefaultTargets(connection, defaultTargets, partitionObject);
        // Process Resource Groups.
        processResourceGroups(connection, props.get("resourceGroups"), partitionObject);
        // Process jdbcSystemResourceOverride
        addJDBCSsytemResourceOverride(connection, props.get("jdbcSystemResourceOverride"),
                                      props.get("pdb"), partitionObject);
        // Process jdbcSystemResource
        addJDBCSystemResource(connection, props.get("jdbcSystemResource"),
                              props.get("pdb"), partitionObject);
        processSecurityRealm(connection, securityRealm, partitionObject);
        processPrimaryIdentityDomain(connection, primaryIdentityDomain, partitionObject);
        processWorkManager(connection, workManager, partitionObject);
        String partitionId = (String) connection.getAttribute(partitionObject, "PartitionID");
        return partitionId;
    }

    /**
     * Looks up the template by name in the edit tree and creates the partition from it. An unknown
     * template raises LifecycleException before the create call.
     */
    private ObjectName createPartitionFromTemplate(MBeanServerConnection connection,
                                                   String partitionTemplate, String partitionName) throws Exception {
        ObjectName pTemplateObject = (ObjectName) connection.invoke(wlshelper.getCfgRootForEdit(connection), "lookupPartitionTemplate",
                                                                    new Object[] { partitionTemplate }, WLSConstants.stringSignature);
        if (pTemplateObject == null) {
            throw new LifecycleException(String.format("Partition Template %s could not be found",
                                                       partitionTemplate));
        }
        return (ObjectName) connection.invoke(wlshelper.getCfgRootForEdit(connection), "createPartitionFromTemplate",
                                           new Object[] { partitionName, pTemplateObject }, WLSConstants.stringJmxIncludedSignature);
    }

    /**
     * Returns true only for a non-null String instance.
     */
    private boolean isString(Object obj) {
        if ((obj != null) && (obj instanceof String)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only for a non-null Map. Callers use it to ignore properties of the wrong shape
     * instead of failing on a cast.
     */
    private boolean isMap(Object obj) {
        if ((obj != null) && (obj instanceof Map)) {
            return true;
        }
        return false;
    }

    /**
     * Expects a Map from group name to a per-group Map with optional keys resourceGroupTemplate,
     * targets and useDefaultTarget. An existing group is reused, a missing one is created, and
     * each given setting is applied. For example, {"rg1": {"targets": "ms1,ms2",
     * "useDefaultTarget": "false"}} sets Targets to [ms1, ms2] and UseDefaultTarget to false. A
     * non-Map value is ignored entirely.
     */
    private void processResourceGroups(MBeanServerConnection connection,
                                       Object resourceGroupsObject,
                                       ObjectName partitionObject) throws Exception {

        if ((resourceGroupsObject != null) && (isMap(resourceGroupsObject))) {
            Map<String, Object> resourceGroups = (Map) resourceGroupsObject;
            for (String rg : resourceGroups.keySet()) {
                ObjectName resourceGroupObject =
                    (ObjectName) connection.invoke(partitionObject, "lookupResourceGroup", new Object[] { rg },
                                                   WLSConstants.stringSignature);
                if (resourceGroupObject == null) {
                    resourceGroupObject =
                        (ObjectName) connection.invoke(partitionObject, "createResourceGroup", new Object[] { rg },
                                                       WLSConstants.stringSignature);
                }
                if (isMap(resourceGroups)) {
                    // Each group's value must itself be a Map; a null value fails on the next line
                    // with NullPointerException.
                    Map<String, String> resourceGroup = (Map<String, String>) resourceGroups.get(rg);
                    String templateName = resourceGroup.get("resourceGroupTemplate");

                    if (templateName != null) {
                        ObjectName rgtObject = (ObjectName) connection.invoke(wlshelper.getCfgRootForEdit(connection), "lookupResourceGroupTemplate",
                                                                              new Object[] { resourceGroup.get("resourceGroupTemplate") },
                                                                              WLSConstants.stringSignature);
                        // Naming a template that does not exist aborts the whole operation; the
                        // group may already have been created in the edit session.
                        if (rgtObject == null) {
                            throw new LifecycleException(messageTextFormatter.noRGTemplate(templateName));
                        }

                        Attribute rgtAttribute = new Attribute("ResourceGroupTemplate", rgtObject);
                        connection.setAttribute(resourceGroupObject, rgtAttribute);
                    }

                    if (resourceGroup.containsKey("targets")) {
                        Object rgTargetsObject = resourceGroup.get("targets");
                        String [] rgTargets;
                        // targets may arrive as a List of names or as a comma-separated String.
                        // Elements are not trimmed in either form.
                        if(rgTargetsObject instanceof List) {
                            List<String> rgTargetsList=(List<String>)rgTargetsObject;
                            rgTargets=rgTargetsList.toArray(new String[rgTargetsList.size()]);
                        } else {
                            rgTargets=((String)rgTargetsObject).split(",");
                        }
                        List<ObjectName> objs = new ArrayList<ObjectName>(rgTargets.length);
                        for (String rgTarget : rgTargets) {
                            ObjectName rgTargetObj = (ObjectName) connection.invoke(wlshelper.getCfgRootForEdit(connection), "lookupTarget",
                                                                                    new Object[] { rgTarget }, WLSConstants.stringSignature);
                            if (rgTargetObj == null) {
                                // Every name must resolve; the first unknown name aborts before
                                // the Targets attribute is set.
                                throw new LifecycleException(String.format("Target %s  does not exist", rgTarget));
                            }
                            objs.add(rgTargetObj);
                        }
                        // Setting Targets replaces the group's whole target array, unlike
                        // processAvailableTargets, which adds to the partition's targets.
                        ObjectName[] obj = objs.toArray(new ObjectName[rgTargets.length]);
                        Attribute targetAttribute = new Attribute("Targets", obj);
                        connection.setAttribute(resourceGroupObject, targetAttribute);
                    }

                    if (resourceGroup.containsKey("useDefaultTarget")) {
                        // Boolean.valueOf means only "true", ignoring case, enables the default
                        // target; any other string disables it.
                        Boolean useDefaultTarget = Boolean.valueOf(resourceGroup.get("useDefaultTarget"));
                        Attribute useDefaultTargetAttribute = new Attribute("UseDefaultTarget", useDefaultTarget);
                        connection.setAttribute(resourceGroupObject, useDefaultTargetAttribute);
                    }
                }
            }
        }
    }

    /**
     * Writes one JDBC system resource override on the partition, named by the String property, and
     * points its DataSourceName at the same name. URL, User and Password are then copied from each
     * pdb entry that has pdbUrl, pdbUser or pdbPassword. With several pdb entries every one writes
     * to the same override, so the entry iterated last wins.
     */
    @SuppressWarnings("unchecked")
    private void addJDBCSsytemResourceOverride(MBeanServerConnection connection, Object jdbcSystemResourceOverrideObject,
                                               Object pdbsObject, ObjectName partitionObject) throws Exception {
        if ((jdbcSystemResourceOverrideObject != null) && (jdbcSystemResourceOverrideObject instanceof String) && (isMap(pdbsObject))) {
            String jdbcSystemResourceOverrideName = (String) jdbcSystemResourceOverrideObject;
            ObjectName resourceObject = (ObjectName) connection.invoke(partitionObject, "lookupJDBCSystemResourceOverride",
                                                                       new Object[] { jdbcSystemResourceOverrideName }, WLSConstants.stringSignature);
            // An existing override with this name is reused, so repeated associations update it
            // instead of failing.
            if (resourceObject == null) {
                resourceObject =
                        (ObjectName) connection.invoke(partitionObject, "createJDBCSystemResourceOverride",
                                                       new Object[] { jdbcSystemResourceOverrideName }, WLSConstants.stringSignature);
            }
            Attribute attribute = new Attribute("DataSourceName", jdbcSystemResourceOverrideName);
            connection.setAttribute(resourceObject, attribute);
            Map<String, Object> pdbs = (Map) pdbsObject;

            for (String resourceName : pdbs.keySet()) {
                // Each pdb value must be a Map of strings; a null value fails at containsKey.
                Map<String, String> resource = (Map) pdbs.get(resourceName);
                if (resource.containsKey("pdbUrl")) {
                    attribute = new Attribute("URL", resource.get("pdbUrl"));
                    connection.setAttribute(resourceObject, attribute);
                }
                if (resource.containsKey("pdbUser")) {
                    attribute = new Attribute("User", resource.get("pdbUser"));
                    connection.setAttribute(resourceObject, attribute);
                }
                if (resource.containsKey("pdbPassword")) {
                    attribute = new Attribute("Password", resource.get("pdbPassword"));
                    connection.setAttribute(resourceObject, attribute);
                }
            }
        }
    }

    /**
     * Destroys the partition's JDBC system resource override of the given name when it exists. A
     * missing override, or a property that is not a String, is ignored.
     */
    private void removeJDBCSystemResourceOverrides(MBeanServerConnection connection,
                                                   Object jdbcResourceOverrideObject,
                                                   ObjectName partitionObject) throws Exception {
        if ((jdbcResourceOverrideObject != null) && (jdbcResourceOverrideObject instanceof String)) {
            String jdbcResourceOverrideName = (String) jdbcResourceOverrideObject;
            ObjectName resourceObject = (ObjectName) connection.invoke(partitionObject,
                                                                       "lookupJDBCSystemResourceOverride",
                                                                       new Object[] { jdbcResourceOverrideName },
                                                                       WLSConstants.stringSignature);
            if (resourceObject != null) {
                connection.invoke(partitionObject, "destroyJDBCSystemResourceOverride",
                                  new Object[] { resourceObject },
                                  WLSConstants.javaxManagementObjectNameSignature);
            }
        }
    }

    /**
     * Expects jdbcSystemResource to be a Map whose "resourceGroups" entry maps a group name to a
     * JDBC system resource name. Every pdb entry is applied to every listed group. For example,
     * two groups and one pdb entry give two calls to the per-group overload below.
     */
    private void addJDBCSystemResource(MBeanServerConnection connection,
                                       Object jdbcSystemResourceObject,
                                       Object pdbsObject, ObjectName partitionObject) throws Exception {

        if (isMap(jdbcSystemResourceObject) && (isMap(pdbsObject))) {
            Map<String, Object> jdbcSystemResources = (Map) jdbcSystemResourceObject;
            Map<String, Object> pdbs = (Map) pdbsObject;
            Object resourceGroupsObject = jdbcSystemResources.get("resourceGroups");
            if ((isMap(resourceGroupsObject))) {
                Map<String, String> resourceGroups = (Map) resourceGroupsObject;
                for (String resourceGroupName : resourceGroups.keySet()) {
                    String jdbcSystemResourceName = resourceGroups.get(resourceGroupName);
                    for (String resourceName : pdbs.keySet()) {
                        Map<String, String> resource = (Map) pdbs.get(resourceName);
                        addJDBCSystemResource(connection, resourceGroupName, jdbcSystemResourceName, resource, partitionObject);
                    }
                }
            }
        }
    }

    /**
     * Ensures the named JDBC system resource exists in the group and sets its JDBCResource Name.
     * It then writes the driver Url, driver class, "user" property and password from one pdb
     * entry. A group that does not exist is skipped silently.
     */
    private void addJDBCSystemResource(MBeanServerConnection connection,
                                       String resourceGroupName,
                                       String jdbcSystemResourceName,
                                       Map<String, String> resource,
                                       ObjectName partitionObject) throws Exception {
        ObjectName resourceGroupObject =
            (ObjectName) connection.invoke(partitionObject, "lookupResourceGroup", new Object[] { resourceGroupName },
                                           WLSConstants.stringSignature);
        if (resourceGroupObject != null) {
            ObjectName systemResourceObject = (ObjectName)connection.invoke(resourceGroupObject,
                                                                            "lookupJDBCSystemResource",
                                                                            new Object[] { jdbcSystemResourceName }, WLSConstants.stringSignature);
            // Missing resources are created, so repeated calls update the same resource instead of
            // adding duplicates.
            if (systemResourceObject == null) {
                systemResourceObject = (ObjectName)connection.invoke(resourceGroupObject,
                                                                     "createJDBCSystemResource",
                                                                     new Object[] { jdbcSystemResourceName }, WLSConstants.stringSignature);
            }

            ObjectName resourceObject = (ObjectName)connection.getAttribute(systemResourceObject,
                                                                            "JDBCResource");
            Attribute attribute = new Attribute("Name", jdbcSystemResourceName);
            connection.setAttribute(resourceObject, attribute);

            ObjectName driverParamsObject =(ObjectName)connection.getAttribute(resourceObject, "JDBCDriverParams");
            if (isMap(resource)) {
                if (resource.containsKey("pdbUrl")) {
                    attribute = new Attribute("Url", resource.get("pdbUrl"));
                    connection.setAttribute(driverParamsObject, attribute);
                }
                // The driver class name is fixed and overwritten on every call, whatever was
                // configured before.
                attribute = new Attribute("DriverName", "oracle.jdbc.OracleDriver");
                connection.setAttribute(driverParamsObject, attribute);
                ObjectName properties = (ObjectName) connection.getAttribute(driverParamsObject,"Properties");
                // Create if not exists
                ObjectName userProperty = (ObjectName) connection.invoke(properties, "lookupProperty",
                                                                new Object[]{"user"},
                                                                WLSConstants.stringSignature);
                // The user property is created only when absent, so the Value set below updates
                // the existing property on later calls.
                if (userProperty == null) {
                    userProperty = (ObjectName) connection.invoke(properties, "createProperty", new Object[]{"user"}, WLSConstants.stringSignature);
                }
                // Value is written even without a pdbUser key, in which case it is set to null.
                attribute = new Attribute("Value", resource.get("pdbUser"));
                connection.setAttribute(userProperty, attribute);

                if (resource.containsKey("pdbPassword")) {
                    attribute = new Attribute("Password", resource.get("pdbPassword"));
                    connection.setAttribute(driverParamsObject, attribute);
                }
            }
        }
    }

    /**
     * Walks the same jdbcSystemResource shape as addJDBCSystemResource, a "resourceGroups" Map
     * from group name to resource name, and removes each named resource. Shapes that are not Maps
     * are ignored.
     */
    private void removeJDBCSystemResource(MBeanServerConnection connection, Object jdbcSystemResourceObject,
                                          ObjectName partitionObject) throws Exception {
        if (isMap(jdbcSystemResourceObject)) {
            Map<String, Object> jdbcSystemResource = (Map) jdbcSystemResourceObject;
            Object resourceGroupsObject = jdbcSystemResource.get("resourceGroups");
            if ((isMap(resourceGroupsObject))) {
                Map<String, String> resourceGroups = (Map) resourceGroupsObject;
                for (String resourceGroupName : resourceGroups.keySet()) {
                    String resourceName = resourceGroups.get(resourceGroupName);
                    removeJDBCSystemResource(connection, resourceGroupName, resourceName, partitionObject);
                }
            }
        }
    }

    /**
     * Destroys the named JDBC system resource in the group when both the group and the resource
     * exist; otherwise it does nothing.
     */
    private void removeJDBCSystemResource(MBeanServerConnection connection, String resourceGroupName,
                                          String resourceName, ObjectName partitionObject) throws Exception {
        ObjectName resourceGroupObject =
                (ObjectName) connection.invoke(partitionObject, "lookupResourceGroup",
                                               new Object[] { resourceGroupName }, WLSConstants.stringSignature);
        if (resourceGroupObject != null) {
            ObjectName resourceObject =
                (ObjectName) connection.invoke(resourceGroupObject, "lookupJDBCSystemResource",
                                               new Object[] { resourceName },
                                               WLSConstants.stringSignature);
            if (resourceObject != null) {
                connection.invoke(resourceGroupObject, "destroyJDBCSystemResource",
                                  new Object[] { resourceObject }, WLSConstants.javaxManagementObjectNameSignature);
            }
        }
    }

    /**
     * Adds each named target to the partition's available targets. The names come from a List or a
     * comma-separated String. An unknown name throws, leaving earlier additions pending in the
     * edit session for the caller to undo.
     */
    private void processAvailableTargets(MBeanServerConnection connection, Object availableTargetsObj,
                                         ObjectName partitionObject) throws Exception {
        if (availableTargetsObj != null) {
            String [] availableTargets;
            if (availableTargetsObj instanceof List) {
                availableTargets=
                    ((List<String>)availableTargetsObj).toArray(new String[]{});
            } else {
                availableTargets = ((String) availableTargetsObj).split(",");
            }

            for (String availableTarget : availableTargets) {
                ObjectName availableTargetObj = (ObjectName) connection.invoke(wlshelper.getCfgRootForEdit(connection), "lookupTarget",
                                                                               new Object[] { availableTarget },
                                                                               WLSConstants.stringSignature);
                if (availableTargetObj == null) {
                    throw new LifecycleException(String.format("Target %s  does not exist", availableTarget));
                }
                connection.invoke(partitionObject, "addAvailableTarget", new Object[] { availableTargetObj },
                                  WLSConstants.javaxManagementObjectNameSignature);
            }
        }
    }

    /**
     * Same lookup-and-add as processAvailableTargets for default targets, but only a
     * comma-separated String is accepted.
     */
    private void processDefaultTargets(MBeanServerConnection connection, String defaultTargetsObj,
                                       ObjectName partitionObject) throws Exception {
        if (defaultTargetsObj != null) {
            String [] defaultTargets = defaultTargetsObj.split(",");
            for (String defaultTarget : defaultTargets) {
                ObjectName defaultTargetObj = (ObjectName) connection.invoke(wlshelper.getCfgRootForEdit(connection), "lookupTarget",
                                                                             new Object[] { defaultTarget }, WLSConstants.stringSignature);
                if (defaultTargetObj == null) {
                    throw new LifecycleException(String.format("Target %s  does not exist", defaultTarget));
                }
                connection.invoke(partitionObject, "addDefaultTarget", new Object[] { defaultTargetObj },
                                  WLSConstants.javaxManagementObjectNameSignature);
            }
        }
    }

    /**
     * Resolves the realm by name under the domain's SecurityConfiguration in the edit tree and
     * assigns it to the partition. An unknown realm throws, reusing the target-not-found wording.
     */
    private void processSecurityRealm(MBeanServerConnection connection, String securityRealm,
                                      ObjectName partitionObject) throws Exception {
        if (securityRealm != null) {
            ObjectName securityConfigurationObject = (ObjectName) connection.getAttribute(wlshelper.getCfgRootForEdit(connection),
                                                                                          "SecurityConfiguration");
            ObjectName srObject = (ObjectName) connection.invoke(securityConfigurationObject, "lookupRealm",
                                                                 new Object[] { securityRealm }, WLSConstants.stringSignature);
            if (srObject == null) {
                throw new LifecycleException(String.format("Target %s  does not exist", securityRealm));
            }

            Attribute srAttribute = new Attribute("Realm", srObject);
            connection.setAttribute(partitionObject, srAttribute);
        }
    }

    /**
     * The identity domain is set as a plain string with no lookup; nothing checks that it exists.
     */
    private void processPrimaryIdentityDomain(MBeanServerConnection connection, String primaryIdentityDomain,
                                              ObjectName partitionObject) throws Exception {
        if (primaryIdentityDomain != null) {
            Attribute pidAttribute = new Attribute("PrimaryIdentityDomain", primaryIdentityDomain);
            connection.setAttribute(partitionObject, pidAttribute);
        }
    }

    /**
     * Walks every effective target of the partition's resource groups and, for each virtual
     * target's underlying cluster or server, sets WeblogicPluginEnabled through a new edit session
     * opened per target. It returns entirely as soon as it meets a target that already reports
     * true, so the targets after it are left unchanged.
     */
    private void processWeblogicPluginEnabled(LifecycleContext ctx,
                                              LifecycleRuntime runtime , MBeanServerConnection connection,
                                              Boolean weblogicPluginEnabled,
                                              ObjectName partitionObject) throws Exception {
        ObjectName[] resourceGroups = (ObjectName[]) connection.getAttribute(partitionObject, "ResourceGroups");
        for (ObjectName rgObject : resourceGroups) {
            ObjectName[] effectiveTargets = (ObjectName[]) connection.invoke(rgObject, "findEffectiveTargets", new Object[] { }, new String[] { });
            for (ObjectName effectiveTarget : effectiveTargets) {
                // The type check is done by implementation class name, so only MBeans reporting
                // that class count as virtual targets.
                if (connection.isInstanceOf(effectiveTarget, "weblogic.management.configuration.VirtualTargetMBeanImpl")) {
                    ObjectName[] targets =
                        (ObjectName[]) connection.getAttribute(effectiveTarget, "Targets");
                    for (ObjectName target : targets) {
                        Object wpe = connection.getAttribute(target, "WeblogicPluginEnabled");
                        if ((wpe != null) && (wpe instanceof Boolean) && ((Boolean) wpe)) {
                            return;
                        }
                        String lookupTarget = null;
                        // Only clusters and servers can be updated. For any other target kind
                        // lookupTarget stays null and no edit session is opened.
                        if (connection.isInstanceOf(target, "weblogic.management.configuration.ClusterMBeanImpl")) {
                            lookupTarget = "lookupCluster";
                        } else if (connection.isInstanceOf(target, "weblogic.management.configuration.ServerMBeanImpl")) {
                            lookupTarget = "lookupServer";
                        }
                        NamedEditSession editSession = null;
                        MBeanServerConnection editConnection = null;
                        ObjectName serverClusterTarget = null;
                        if (lookupTarget != null){
                            // Create the Edit Session
                            editSession = new NamedEditSession(runtime, ctx, wlshelper);
                            editConnection = editSession.getConnector().getMBeanServerConnection();
                            serverClusterTarget =
                                (ObjectName) editConnection.invoke(wlshelper.getCfgRootForEdit(editConnection), lookupTarget,
                                                                   new Object[] { target.getKeyProperty("Name") }, WLSConstants.stringSignature);
                        }
                        try {
                            if ((serverClusterTarget != null)&&(editConnection!=null)&&(editSession!=null)){
                                Attribute weblogicPluginEnabledAttribute =
                                    new Attribute("WeblogicPluginEnabled", weblogicPluginEnabled);
                                editConnection.setAttribute(serverClusterTarget, weblogicPluginEnabledAttribute);
                                // Each target is committed in its own session when not client
                                // managed, so earlier targets stay activated even if a later one
                                // fails.
                                if (!editSession.isClientManaged()) {
                                    // Save & activate (if required)
                                    editSession.resolve(editConnection);
                                    wlshelper.saveAndActivate(editConnection);
                                }
                            }
                        } catch (Exception ex) {
                            // Only need to undo if the edit session is NOT client managed
                            if ((editSession != null) && (!editSession.isClientManaged())) {
                               if (editConnection!=null) wlshelper.undoUnactivatedChanges(editConnection);
                            }
                            throw new LifecycleException(ex);
                        } finally {
                            // Finally, close the Edit session (if opened)
                            if (editSession != null) {
                                editSession.close();
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Replaces the partition's work manager settings. It first destroys any partition-local work
     * manager and any reference, then looks the name up among the domain's partition work
     * managers. If one is found the partition references it; otherwise a partition-local one with
     * that name is created. For example, "wm1" defined at domain level becomes
     * PartitionWorkManagerRef, while an unknown "wm2" is created under the partition.
     */
    private void processWorkManager(MBeanServerConnection connection, String workManager,
                                    ObjectName partitionObject) throws Exception {
        if (workManager != null) {
            ObjectName pwmRefObject = (ObjectName) connection.getAttribute(partitionObject,
                                                                             "PartitionWorkManagerRef");
            ObjectName pwmObject = (ObjectName) connection.getAttribute(partitionObject,
                                                                          "PartitionWorkManager");
            // Removal happens before the lookup, so the previous settings are gone even when the
            // new name has to be created locally.
            if (pwmObject != null) {
                connection.invoke(partitionObject, "destroyPartitionWorkManager",
                                  new Object[] { pwmObject }, WLSConstants.javaxManagementObjectNameSignature);
            }
            if (pwmRefObject != null) {
                connection.invoke(partitionObject, "destroyPartitionWorkManagerRef",
                                  new Object[] { pwmRefObject }, WLSConstants.javaxManagementObjectNameSignature);
            }

            ObjectName workManagerObject = (ObjectName) connection.invoke(wlshelper.getCfgRootForEdit(connection), "lookupPartitionWorkManager",
                                                                          new Object[] { workManager }, WLSConstants.stringSignature);
            // pwmRefObject is the value read before the destroy calls. When no domain-level work
            // manager exists, a partition-local one is created in this branch and in the final
            // else alike.
            if (workManagerObject == null && pwmRefObject != null) {
                workManagerObject = (ObjectName) connection.invoke(partitionObject, "createPartitionWorkManager",
                                                                   new Object[] { workManager }, WLSConstants.stringSignature);
            } else if (workManagerObject != null) {
                Attribute wmAttribute = new Attribute("PartitionWorkManagerRef", workManagerObject);
                connection.setAttribute(partitionObject, wmAttribute);
            } else {
                workManagerObject = (ObjectName) connection.invoke(partitionObject, "createPartitionWorkManager",
                                                                   new Object[] { workManager }, WLSConstants.stringSignature);
            }
        }
    }

    /**
     * Joins with commas and no spaces; for example {"a","b"} gives "a,b" and an empty array gives
     * "". A null element is appended as "null".
     */
    private String arrayToString(String[] array) {
        if (array.length > 0){
          StringBuilder stringBuilder = new StringBuilder();
          for (String n : array) {
              stringBuilder.append(n).append(",");
          }
          stringBuilder.deleteCharAt(stringBuilder.length()-1);
          return stringBuilder.toString();
        }
        return "";
    }

    /**
     * Recursively copies an MBean's readable attributes into map. Scalar values are keyed by
     * attribute name and String arrays become comma-joined strings. Referenced MBeans nest as
     * map[Type][Name] = child map. Attributes named Domain or Parent, or containing Password,
     * Debug or PassPhrase, are skipped, as are references of type Domain, Security or with no Type
     * key.
     */
    private void mbeanTraversal (ObjectName name, MBeanServerConnection connection,
                                 Map<String, Object> map,
                                 Map<Object, Object>validateObjectPresence) throws Exception {
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("Mbean traversal for " + name.getCanonicalName() + " map = " + map);
        }
        // The MBeanInfo is fetched before the visited check, so an already visited MBean still
        // costs one remote call.
        MBeanInfo beanInfo = connection.getMBeanInfo(name);
        // validateObjectPresence is the visited set keyed by ObjectName. It stops cycles and
        // repeated expansion of an MBean reachable by several paths within one traversal.
        if (validateObjectPresence.containsKey(name)) {
            return;
        }
        validateObjectPresence.put(name, name);
        // Add all atttributes at the root level.
        for (MBeanAttributeInfo info : beanInfo.getAttributes()) {
            if (!info.getName().equalsIgnoreCase("Domain") &&
                !info.getName().equalsIgnoreCase("Parent") &&
                !info.getName().equalsIgnoreCase("CustomIdentityKeyStorePassPhrase") &&
                !info.getName().contains("Password") && !info.getName().contains("Debug") &&
                !info.getName().contains("PassPhrase")) {
                Object object = connection.getAttribute(name, info.getName());
                if (object != null) {
                    // For arrays, an existing entry under the type key is cast to a Map without
                    // checking. The single-reference branch below replaces a non-Map entry
                    // instead.
                    if (object instanceof ObjectName[]) {
                        for (Object obj : (Object[]) object) {
                            String objectType = ((ObjectName) obj).getKeyProperty("Type");
                            if (objectType == null || objectType.equalsIgnoreCase("Domain") ||
                                objectType.equalsIgnoreCase("Security") ) {
                                continue;
                            }
                            Map<String, Object> childMap;
                            if (map.containsKey(objectType)) {
                                // References of the same type from different attributes share one
                                // child map, so for example every referenced Server ends up under
                                // a single "Server" key.
                                childMap = (Map) map.get(objectType);
                            } else {
                                childMap = new TreeMap();
                                map.put(objectType, childMap);
                            }
                            Map babyMap = new TreeMap();
                            childMap.put(((ObjectName) obj).getKeyProperty("Name"), babyMap);
                            mbeanTraversal((ObjectName) obj, connection, babyMap,
                                           validateObjectPresence);
                        }
                    } else if (object instanceof ObjectName) {

                        // Check if we have a Child
                        String objectType = ((ObjectName) object).getKeyProperty("Type");
                        if (objectType == null|| objectType.equalsIgnoreCase("Domain") ||
                            objectType.equalsIgnoreCase("Security")) {
                            continue;
                        }
                        Map<String, Object> childMap;
                        if (map.containsKey(objectType) && isMap(map.get(objectType))) {
                            childMap = (Map) map.get(objectType);
                        } else {
                            childMap = new TreeMap();
                            map.put(objectType, childMap);
                        }
                        Map<String, Object> babyMap = new TreeMap<String, Object>();
                        childMap.put(((ObjectName) object).getKeyProperty("Name"), babyMap);
                        mbeanTraversal((ObjectName) object, connection, babyMap,validateObjectPresence);
                    } else if (object instanceof String[]) {
                        // Flattening String arrays keeps the payload free of arrays, for example
                        // ["a","b"] stored as "a,b".
                        map.put(info.getName(), arrayToString((String[]) object));
                    } else {
                        map.put(info.getName(), object);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the target snapshot in ctx and returns the partition with its id. For the global
     * partition it reads the domain configuration and uses the synthetic id. Otherwise it looks
     * the partition up in the runtime tree, falling back to a fresh edit session on the edit tree.
     * It then writes resourceGroups, domain, availableTargets and defaultTargets, plus
     * NonDynamicProperties when hasNonDynamicProperties is "true". Any failure is wrapped in
     * LifecycleException.
     */
    private LifecyclePartition addTargetSnapshotToPayload(String partitionName, String phase,
                                                          LifecycleContext ctx,
                                                          LifecycleRuntime runtime) throws LifecycleException {
        if (LifecycleUtils.isDebugEnabled()){
            LifecycleUtils.debug("Adding target snapshot for parition : " + partitionName + "Context : " + ctx.getProperties() + " runtime : " + runtime.getRuntimeName());
        }
        JMXConnector connector = null;
        JMXConnector runtimeConnector = null;
        JMXConnector domainRuntimeConnector = null;
        String partitionId = null;
        try {
            // Open the default, Runtime and Domain Runtime connections
            connector = wlshelper.getJMXConnector(runtime);
            wlshelper.connectToRuntime(connector);
            runtimeConnector = wlshelper.getJMXConnector(runtime, "weblogic.management.mbeanservers.runtime");
            MBeanServerConnection rtconnection = wlshelper.connectToRuntime(runtimeConnector);
            domainRuntimeConnector = wlshelper
                    .getJMXConnector(runtime, "weblogic.management.mbeanservers.domainruntime");
            MBeanServerConnection drtconnection = wlshelper.connectToRuntime(domainRuntimeConnector);

            boolean isGlobal = false;
            ObjectName objectName = null;
            // For runtime name r1 this matches "r1-DOMAIN". The returned id is then runtimeType +
            // runtimeName + "0", for example "Tr10" for type T.
            if (partitionName.equals(getGlobalPartitionName(runtime))){
                // Introspect the Domain
                isGlobal = true;
                DomainRuntimeServiceMBean domainRuntimeService =
                    (DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(drtconnection,
                                                                                              new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME));
                final DomainMBean domainConfiguration = domainRuntimeService.getDomainConfiguration();
                objectName = domainConfiguration.getObjectName();
                partitionId = runtime.getRuntimeType() + runtime.getRuntimeName() + "0";
                // The domain's resource groups are read through the runtime connection;
                // drtconnection only serves as the fallback and for server details.
                getClusterInfo(ctx, rtconnection,
                               objectName, rtconnection, drtconnection);
                // The global snapshot sets the domain name from the DomainMBean but never writes
                // availableTargets or defaultTargets.
                ctx.getProperties().put("domain",
                                        objectName.getKeyProperty("Name"));
            } else {
                // Introspect the Partition
                // Try and get the partition from runtime mbean server
                objectName = (ObjectName)rtconnection.invoke(wlshelper.getDomainRootFromRuntimeService(rtconnection),
                                                             "lookupPartition",
                                                             new Object[] { partitionName },
                                                             WLSConstants.stringSignature);

                // A partition missing from the runtime tree is searched in the edit tree. That
                // connection then serves all three roles, so cluster and server details are looked
                // up there as well.
                if (objectName == null) {
                    MBeanServerConnection editConnection = null;
                    NamedEditSession editSession = null;
                    try {
                        editSession = new NamedEditSession(runtime, ctx, wlshelper);
                        editConnection = editSession.getConnector().getMBeanServerConnection();
                        objectName =
                                (ObjectName)editConnection.invoke(wlshelper.getCfgRootForEdit(editConnection),
                                                                  "lookupPartition",
                                                                  new Object[] { partitionName },
                                                                  WLSConstants.stringSignature);
                        // A partition found in neither tree throws from inside this inner try, so
                        // it is wrapped once here and again by the outer catch.
                        if (objectName == null) {
                            throw new LifecycleException(String.format("Partition  %s could not be found in the config or edit tree."
                                                     + "For a domain in production mode, "
                                                     + "the AdministrativeIdentityDomain must be set and the Adminstration Server restarted.",
                                                     partitionName));
                        }
                        partitionId = (String) editConnection.getAttribute(objectName, "PartitionID");
                        getClusterInfo(ctx, editConnection, objectName, editConnection,
                                       editConnection);
                        getDomainInfo(ctx, editConnection, objectName);
                        getTargets(ctx, editConnection, objectName);
                    } catch (Exception e) {
                        throw new LifecycleException(e);

                    } finally {
                        // Finally, close the Edit session adapter
                        if (editSession != null) {
                            editSession.close();
                        }
                    }
                } else {
                    // Partition found in the runtime tree
                    partitionId = (String) rtconnection.getAttribute(objectName, "PartitionID");
                    getClusterInfo(ctx, rtconnection, objectName, rtconnection, drtconnection);
                    getDomainInfo(ctx, rtconnection, objectName);
                    getTargets(ctx, rtconnection, objectName);
                }
                // Add the attributes that can only be modified by restarting a partition to the payload
                if ("true".equals(ctx.getProperties().get("hasNonDynamicProperties"))) {
                    if (LifecycleUtils.isDebugEnabled()) {
                        LifecycleUtils.debug("Adding nondynamic properties to snapshot");
                    }
                    HashMap nonDynamicProperties = new HashMap();
                    ArrayList virtualTargetProperties = new ArrayList();
                    virtualTargetProperties.add("port");
                    virtualTargetProperties.add("portOffset");
                    virtualTargetProperties.add("uriPrefix");
                    virtualTargetProperties.add("hostName");
                    nonDynamicProperties.put("VirtualTargets", virtualTargetProperties);
                    ctx.getProperties().put("NonDynamicProperties", nonDynamicProperties);
                }
            }

        } catch (Exception e) {
            throw new LifecycleException(e);
        } finally {
            wlshelper.closeJMXConnection(connector);
            wlshelper.closeJMXConnection(domainRuntimeConnector);
            wlshelper.closeJMXConnection(runtimeConnector);
        }
        if (LifecycleUtils.isDebugEnabled() && ctx != null && ctx.getProperties() != null) {
            LifecycleUtils.debug("WLSPartitionPlugin.addTargetSnapshotToPayload  context=" + ctx.getProperties().toString());
        }
        // partitionId comes from the runtime or edit tree, or is the synthetic global id; a null
        // PartitionID attribute yields a null id.
        return new LifecyclePartitionImpl(partitionId, partitionName, runtime.getRuntimeType(),
                                          runtime.getRuntimeName());
    }

    /**
     * Builds the global partition name from the runtime name and "-DOMAIN"; a runtime named r1
     * gives "r1-DOMAIN".
     */
    private String getGlobalPartitionName(LifecycleRuntime runtime) {
        return new StringBuilder().append(runtime.getRuntimeName()).append("-").
            append("DOMAIN").
            toString();
    }


    /**
     * Get the config root mbean for domain under runtime connection
     */
    public static DomainMBean getActiveDomainMBean(MBeanServerConnection connection) throws ManagementException {
        // Reads the active domain configuration through the runtime service proxy; a null
        // configuration is reported as a ManagementException.
        DomainMBean activeDomainMBean = null;
        activeDomainMBean = getRuntimeServiceMBean(connection).getDomainConfiguration();
        if (null == activeDomainMBean) {
            throw new ManagementException(messageTextFormatter.noDomainMBean());
        }
        return activeDomainMBean;
    }

    /**
     * Builds a RuntimeServiceMBean proxy at its well-known ObjectName on the given connection. Any
     * Throwable while building it, including a malformed name, is wrapped in a
     * ManagementException.
     */
    public static RuntimeServiceMBean getRuntimeServiceMBean(MBeanServerConnection runtimeMSC) throws ManagementException {
        RuntimeServiceMBean runtimeServiceMBean = null;
        if (runtimeServiceMBean == null) {
            try {
                runtimeServiceMBean = (RuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(
                    runtimeMSC,
                    new ObjectName(RuntimeServiceMBean.OBJECT_NAME));

            } catch (MalformedObjectNameException e) {
                throw new ManagementException(e);
            } catch (Throwable e) {
                throw new ManagementException(e);
            }
        }

            if (runtimeServiceMBean == null) {
                throw new ManagementException("RuntimeService is not enabled. You will need to enable it through the JMXMBean.");
            }
        return runtimeServiceMBean;
    }
    
    
    /**
     * Check if the Partition MBean exists
     */
    public boolean isExists(String partitionName, LifecycleRuntime runtime) throws LifecycleException {
        // Only the runtime is checked; a null partitionName is passed on to the lookup.
        if ( runtime == null) {
            throw  new LifecycleException("Null Runtime object");
        } 
        
        boolean isExists = false;
        JMXConnector connector = null;
        try {
            connector = wlshelper.getJMXConnector(runtime, "weblogic.management.mbeanservers.domainruntime");
            MBeanServerConnection connection = wlshelper.connectToRuntime(connector);
            ObjectName partitionObject;
            // The lookup root comes from getCfgRootForLookUp on the domain runtime server, not
            // from the edit tree used by create and update.
            partitionObject = (ObjectName) connection.invoke(wlshelper.getCfgRootForLookUp(connection), "lookupPartition",
                                                             new Object[] { partitionName }, WLSConstants.stringSignature);
            // Any exception, including a failed connection, leaves isExists false, so an
            // unreachable server looks the same as a missing partition.
            isExists = partitionObject != null;

        } catch (Exception e) {
            // Treat any failure as "does not exist"
        } finally {
            wlshelper.closeJMXConnection(connector);
        }

        return isExists;
    }
}
