package com.oracle.weblogic.lifecycle.plugin.otd;

import com.oracle.weblogic.lifecycle.LifecycleContext;
import com.oracle.weblogic.lifecycle.LifecycleException;
import com.oracle.weblogic.lifecycle.LifecyclePartition;
import com.oracle.weblogic.lifecycle.LifecycleRuntime;
import com.oracle.weblogic.lifecycle.LifecycleTask;
import com.oracle.weblogic.lifecycle.PartitionPlugin;
import com.oracle.weblogic.lifecycle.core.LifecyclePartitionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jvnet.hk2.annotations.Service;

/**
 * OTD partition plugin.
 */
@Service(name="otd")
public class OTDPartitionPlugin extends PartitionPlugin {

  /**
   * Snapshot keys are matched case-sensitively, and this one alone starts lower-case.
   */
  private static final String RESOURCE_GROUPS = "resourceGroups";
  private static final String EFFECTIVE_TARGETS = "EffectiveTargets";
  private static final String CLUSTER = "Cluster";
  private static final String SERVER = "Server";
  private static final String MACHINE = "Machine";

  private static final Logger logger = Logger.getLogger("LifeCycle");

  /**
   * Create OTD partition.
   *
   * @param partitionName a partition name
   * @param ctx a lifecycle context with operation details
   * @param runtime a Fusion Middleware runtime
   * @return a representation of the newly created OTD partition
   * @throws LifecycleException partition name is null (or) empty, or exception occurred from the OTD server while creating OTD partition.
   */
  @Override
  public LifecyclePartition create(String partitionName, LifecycleContext ctx, LifecycleRuntime runtime) throws LifecycleException {
    // Runtime is dereferenced before any validation, so a null runtime fails with
    // NullPointerException rather than LifecycleException.
    OTDUtil.debug("OTDPartitionPlugin.create: partitionName = " + partitionName);
    OTDUtil.debug("OTDPartitionPlugin.create: runtime = " + runtime.getRuntimeName());

    validatePartitionName(partitionName);

    OTDUtil.debug("OTDPartitionPlugin.create: Creating an OTD partition: " + partitionName);
    Map props = new HashMap();
    props.put(OTDConstants.NAME, partitionName);
    // Any failure from the OTD side is wrapped, so callers only ever see LifecycleException.
    try {
      OTDUtil.invokeOTDConfigMethod(runtime, "createPartition", props);
    } catch (Exception e) {
      throw new LifecycleException(e);
    }
    // The OTD partition uses the partition name for both its id and its name.
    return new LifecyclePartitionImpl(partitionName, partitionName, runtime.getRuntimeType(), runtime.getRuntimeName());
  }

  /**
   * Delete OTD partition.
   *
   * @param partitionName a partition name
   * @param ctx a lifecycle context with operation details
   * @param runtime a Fusion Middleware runtime
   * @throws LifecycleException partition name is null (or) empty, or exception occurred from the OTD server while deleting OTD partition.
   */
  @Override
  public void delete(String partitionName, LifecycleContext ctx, LifecycleRuntime runtime) throws LifecycleException {
    OTDUtil.debug("OTDPartitionPlugin.delete: partitionName = " + partitionName);
    OTDUtil.debug("OTDPartitionPlugin.delete: runtime = " + runtime.getRuntimeName());

    validatePartitionName(partitionName);

    OTDUtil.debug("OTDPartitionPlugin.delete: Deleting the OTD partition: " + partitionName);
    Map props = new HashMap();
    props.put(OTDConstants.NAME, partitionName);
    try {
      OTDUtil.invokeOTDConfigMethod(runtime, "deletePartition", props);
    } catch (Exception e) {
      throw new LifecycleException(e);
    }
  }

  /**
   * Update OTD partition.
   *
   * @param partitionName The name of the partition that is being updated.
   * @param ctx A context with any number of name-value pairs that hold information necessary to update a partition. Relevant properties are platform-dependent and may include configuration changes.
   * @param runtime a Fusion Middleware runtime
   * @throws LifecycleException partition name is null (or) empty, context is null, or context properties is null.
   */
  @Override
  public LifecyclePartition update(String partitionName, LifecycleContext ctx, LifecycleRuntime runtime) throws LifecycleException {
    OTDUtil.debug("OTDPartitionPlugin.update: partitionName = " + partitionName);
    OTDUtil.debug("OTDPartitionPlugin.update: runtime = " + runtime.getRuntimeName());

    validatePartitionName(partitionName);
    validateLifecycleContext(ctx);

    OTDUtil.debug("OTDPartitionPlugin.update: lifecycle context = " + ctx.getProperties());

    Map properties = ctx.getProperties();
    // The NonDynamicProperties flag decides whether host names and URI prefix are forwarded to
    // OTD.
    Map<String, List<Map<String, String>>> partitionInfo = filterPartitionSnapshot(properties, hasNonDynamicUpdates(properties));

    OTDUtil.debug("OTDPartitionPlugin.update: Updating the OTD partition: " + partitionName);
    update(runtime, partitionName, partitionInfo);

    return new LifecyclePartitionImpl(partitionName, partitionName, runtime.getRuntimeType(), runtime.getRuntimeName());
  }

  /**
   * Only the presence of the key counts; its value is ignored. Null properties means no
   * non-dynamic updates.
   */
  private static boolean hasNonDynamicUpdates(Map properties) {
    // Non-dynamic updates are flagged by the key NonDynamicProperties
    // in the lifecycle context properties.
    return properties != null
           && properties.containsKey("NonDynamicProperties");
  }

  /**
   * Migrate OTD partition.
   *
   * @param partitionName a partition name
   * @param phase migration phase
   * @param ctx a lifecycle context with operation details
   * @param runtime a Fusion Middleware runtime
   * @throws LifecycleException partition name is null (or) empty, or exception occurred from the OTD server while migrating OTD partition.
   */
  @Override
  public LifecyclePartition migrate(String partitionName, String phase, LifecycleContext ctx, LifecycleRuntime runtime) throws LifecycleException {
    OTDUtil.debug("OTDPartitionPlugin.migrate: partitionName = " + partitionName);
    OTDUtil.debug("OTDPartitionPlugin.migrate: phase = " + phase);
    OTDUtil.debug("OTDPartitionPlugin.migrate: runtime = " + runtime.getRuntimeName());

    // Unlike update, the context is checked before the name, because the next line reads its
    // properties; a call with both invalid reports the context error.
    validateLifecycleContext(ctx);

    OTDUtil.debug("OTDPartitionPlugin.migrate: lifecycle context = " + ctx.getProperties());

    validatePartitionName(partitionName);

    Map properties = ctx.getProperties();

    // Each value is cast to String, so a non-String entry throws ClassCastException.
    // Whitespace-only values are rejected like empty ones.
    String rgName = (String)properties.get("ResourceGroupName");
    if (rgName == null || rgName.trim().length() == 0) {
      throw new LifecycleException("ResourceGroupName can not be null (or) empty.");
    }

    String vtName = (String)properties.get("VirtualHost");
    if (vtName == null || vtName.trim().length() == 0) {
      throw new LifecycleException("VirtualHost can not be null (or) empty.");
    }

    String currentCluster = (String)properties.get("CurrentCluster");
    if (currentCluster == null || currentCluster.trim().length() == 0) {
      throw new LifecycleException("CurrentCluster can not be null (or) empty.");
    }

    String targetCluster = (String)properties.get("TargetCluster");
    if (targetCluster == null || targetCluster.trim().length() == 0) {
      throw new LifecycleException("TargetCluster can not be null (or) empty.");
    }

    // Members come from the snapshot, not from the property map. Example result:
    // "ms01.example:8031, ms02.example:8032".
    String targetClusterMembers = null;
    if (rgName != null && targetCluster != null) {
      targetClusterMembers = getClusterMembers(properties, rgName, targetCluster);
    }
    // Null means no server in the target cluster had both an address and a port.
    if (targetClusterMembers == null || targetClusterMembers.trim().length() == 0) {
      throw new LifecycleException("The Managed Server information is missing from the partition snapshot for the Cluster " + targetCluster);
    }

    Map<String, String> otdProps = new HashMap<String, String>();
    otdProps.put(OTDConstants.NAME, partitionName);
    otdProps.put(OTDConstants.RESOURCE_GROUP, rgName);
    otdProps.put(OTDConstants.VIRTUAL_TARGET, vtName);
    otdProps.put(OTDConstants.CURRENT_ORIGIN_SERVER_POOL, currentCluster);
    otdProps.put(OTDConstants.TARGET_ORIGIN_SERVER_POOL, targetCluster);
    otdProps.put(OTDConstants.TARGET_ORIGIN_SERVERS, targetClusterMembers);
    // Phase is passed through as given and may be null.
    otdProps.put(OTDConstants.PHASE, phase);

    OTDUtil.debug("OTDPartitionPlugin.migrate: Migrating the resource group " + rgName + " from " + currentCluster + " to " + targetCluster);

    try {
      OTDUtil.invokeOTDConfigMethod(runtime, "migratePartition", otdProps);
    } catch (Exception e) {
      throw new LifecycleException(e);
    }

    return new LifecyclePartitionImpl(partitionName, partitionName, runtime.getRuntimeType(), runtime.getRuntimeName());
  }

  /**
   * Dissociate OTD partition from the WLS partition.
   *
   * @param ctx a context with any number of name-value pairs that hold information necessary to update a partition. Relevant properties are platform-dependent and may include configuration changes.
   * @param partition1 LifecyclePartition represents the OTD or WLS partition
   * @param partition2 LifecyclePartition represents the OTD or WLS partition
   * @param runtime a Fusion Middleware runtime
   * @throws LifecycleException lifecycle context is null, or lifecycle context properties are null.
   */
  @Override
  public void dissociate(LifecycleContext ctx, LifecyclePartition partition1, LifecyclePartition partition2, LifecycleRuntime runtime) throws LifecycleException {
    // Both partitions and the runtime are dereferenced here, before the context check, so none may
    // be null.
    OTDUtil.debug("OTDPartitionPlugin.dissociate: partition1 = " + partition1.getPartitionName());
    OTDUtil.debug("OTDPartitionPlugin.dissociate: partition2 = " + partition2.getPartitionName());
    OTDUtil.debug("OTDPartitionPlugin.dissociate: runtime = " + runtime.getRuntimeName());

    validateLifecycleContext(ctx);

    OTDUtil.debug("OTDPartitionPlugin.dissociate: lifecycle context = " + ctx.getProperties());

    // Uses partition1 if its type is "otd" in any case, otherwise partition2 even when that one is
    // not "otd" either.
    LifecyclePartition otdPartition = partition1;
    if (otdPartition.getPartitionType().equalsIgnoreCase(OTDConstants.PARTITION_TYPE) == false)
      otdPartition = partition2;

    // filter the partition snapshot map
    Map<String, List<Map<String, String>>> partitionInfo = filterPartitionSnapshot(ctx.getProperties(), true);

    // call the update method in the OTD server
    OTDUtil.debug("OTDPartitionPlugin.dissociate: Dissociating OTD from the WLS partition");
    // No snapshot check here, so an empty map is sent when the snapshot has no resource groups.
    update(runtime, otdPartition.getPartitionName(), partitionInfo);
  }

  /**
   * Associate OTD partition with the WLS partition.
   *
   * @param ctx a context with any number of name-value pairs that hold information necessary to update a partition. Relevant properties are platform-dependent and may include configuration changes.
   * @param partition1 LifecyclePartition represents the OTD or WLS partition
   * @param partition2 LifecyclePartition represents the OTD or WLS partition
   * @param runtime a Fusion Middleware runtime
   * @throws LifecycleException lifecycle context is null, or lifecycle context properties are null, or the snapshot has no ResourceGroups or EffectiveTargets.
   */
  @Override
  public void associate(LifecycleContext ctx, LifecyclePartition partition1, LifecyclePartition partition2, LifecycleRuntime runtime) throws LifecycleException {
    OTDUtil.debug("OTDPartitionPlugin.associate: partition1 = " + partition1.getPartitionName());
    OTDUtil.debug("OTDPartitionPlugin.associate: partition2 = " + partition2.getPartitionName());
    OTDUtil.debug("OTDPartitionPlugin.associate: runtime = " + runtime.getRuntimeName());

    validateLifecycleContext(ctx);

    OTDUtil.debug("OTDPartitionPlugin.associate: lifecycle context = " + ctx.getProperties());

    LifecyclePartition otdPartition = partition1;
    if (otdPartition.getPartitionType().equalsIgnoreCase(OTDConstants.PARTITION_TYPE) == false)
      otdPartition = partition2;

    // filter the partition snapshot map
    Map<String, List<Map<String, String>>> partitionInfo = filterPartitionSnapshot(ctx.getProperties(), true);
    // Associate, unlike dissociate, refuses to send an empty snapshot.
    validatePartitionSnapshotForAssociate(partitionInfo);

    // call the update method in the OTD server
    OTDUtil.debug("OTDPartitionPlugin.associate: Associating OTD with the WLS partition");
    update(runtime, otdPartition.getPartitionName(), partitionInfo);
  }

  @Override
  public List<LifecycleTask> quiesce(String partitionName, String phase, LifecycleContext ctx, LifecycleRuntime runtime) throws LifecycleException {
    // OTD has no quiesce work; a new empty list is returned on each call.
    return new ArrayList<LifecycleTask>();
  }

  @Override
  public List<LifecycleTask> start(String partitionName, String phase, LifecycleContext ctx, LifecycleRuntime runtime) throws LifecycleException {
    // OTD has no start work; a new empty list is returned on each call.
    return new ArrayList<LifecycleTask>();
  }

  /**
   * Validate partition Map which includes only ResourceGroups, EffectiveTargets corresponding clusters (or) servers.
   *
   * @param partitionInfo the partition snapshot map
   * @throws LifecycleException no ResourceGroups in the snapshot, and no EffectiveTargets corresponding to a resource group.
   */
  private void validatePartitionSnapshotForAssociate(Map<String, List<Map<String, String>>> partitionInfo) throws LifecycleException {
    String errorMsgPrefix = "Association failed:";

    // Empty when the snapshot lacks resourceGroups, since the filter then returns an empty map.
    if (partitionInfo.size() == 0) {
      throw new LifecycleException(errorMsgPrefix + " There are no ResourceGroups available in the partition snapshot.");
    }
    for (String rgName: partitionInfo.keySet()) {
      List<Map<String, String>> targetsInfo = partitionInfo.get(rgName);
      // The filter never stores null, but stores an empty list when a group has no data or no
      // EffectiveTargets. Targets lacking origin-servers still pass.
      if (targetsInfo == null || targetsInfo.size() == 0) {
        throw new LifecycleException(errorMsgPrefix + " EffectiveTargets information is missing from the partition snapshot for the ResourceGroup " + rgName);
      }
    }
  }

  /**
   *   Filter partition snapshot Map which includes only ResourceGroups, EffectiveTargets corresponding clusters (or) servers.
   *
   *   Reduced partition snapshot map for now as below.
   *
   *   {
   *     "OTDResourceGroupFX_Cluster": [
   *        {
   *          "virtual-target": "fx-ra-vt",
   *          "origin-server-pool": "OTDResourceGroupFX_Cluster",
   *          "origin-servers": "ms01.example:8041, ms02.example:8042"
   *        }
   *      ]
   *  }
   *
   * @param properties the partition snapshot map
   * @param hasNonDynamicUpdates whether host names and URI prefix are included
   * @return the filtered partition information
   *
   */
  private Map<String, List<Map<String, String>>> filterPartitionSnapshot(Map properties, boolean hasNonDynamicUpdates) {
    // Callers must have checked properties for null; toString here would throw otherwise.
    OTDUtil.debug("WLS Partition snapshot that OTD received : " + properties.toString());
    Map<String, List<Map<String, String>>> rgsInfo = new HashMap<String, List<Map<String, String>>>();
    // Unchecked cast: a resourceGroups value that is not a Map throws ClassCastException.
    Map<String, Object> resourceGroups = (Map<String, Object>)properties.get(RESOURCE_GROUPS);
    if (resourceGroups != null) {
      for (String rgName: resourceGroups.keySet()) {
        List<Map<String, String>> targetsInfo = this.getEffectiveTargetsInfo(rgName, resourceGroups, hasNonDynamicUpdates);
        // Every resource group gets an entry, even with an empty target list.
        rgsInfo.put(rgName, targetsInfo);
      }
    } else {
      logger.log(Level.WARNING, "ResourceGroups information is not available in the WLS partition snapshot");
    }
    return rgsInfo;
  }

  /**
   * Update OTD partition.
   *
   * @param runtime a Fusion Middleware runtime
   * @param partitionName (in) The name of the partition that is being updated.
   * @param properties partition snapshot
   * @throws LifecycleException server side exception occurred.
   *
   */
  private void update(LifecycleRuntime runtime, String partitionName, Map<String, List<Map<String, String>>> properties) throws LifecycleException {
    try {
      // Exceptions are wrapped the same way as in create and delete.
      OTDUtil.invokeUpdatePartitionMethod(runtime, partitionName, properties);
    } catch (Exception e) {
      throw new LifecycleException(e);
    }
  }

  /**
   * Get cluster members.
   *
   * @param properties WLS partition snapshot
   * @param rgName resource group name
   * @param clusterName cluster name
   * @return Comma separated ListenAddress and ListenPort (e.g. ms01.example:8031, ms02.example:8032)
   */
  private String getClusterMembers(Map properties, String rgName, String clusterName) {
    // The first target whose Cluster map holds the cluster and a Server map decides the result;
    // later targets are not searched, even when that server map yields null.
    Map<String, Object> resourceGroups = (Map<String, Object>)properties.get(RESOURCE_GROUPS);
    if (resourceGroups != null) {
      Map<String, Object> rgInfo = (Map<String, Object>)resourceGroups.get(rgName);
      if (rgInfo != null) {
        List<Map<String, Object>> targets = (List<Map<String, Object>>)rgInfo.get(EFFECTIVE_TARGETS);
        if (targets != null) {
          for (Map<String, Object> target: targets) {
            Map<String, Object> clusters = (Map<String, Object>)target.get(CLUSTER);
            if (clusters != null && clusters.containsKey(clusterName)) {
              Map<String, Object> clusterInfo = (Map<String, Object>)clusters.get(clusterName);
              if (clusterInfo != null) {
                Map<String, Object> servers = (Map<String, Object>)clusterInfo.get(SERVER);
                if (servers != null)
                  return getServerInfoString(servers);
              }
            }
          }
        }
      }
    }

    // Null when the group, targets, cluster or server map is missing; migrate turns this into an
    // error.
    return null;
  }

  /**
   * Get required EffectiveTargets information i.e. corresponding cluster information, server information, VirtualTarget information.
   *
   * @param rgName resource group
   * @param resourceGroups resource groups
   * @param hasNonDynamicUpdates whether host names and URI prefix are included
   * @return A list of EffectiveTargets information maps which include virtual-target, origin-server-pool and origin-servers {...}
   */
  private List<Map<String, String>> getEffectiveTargetsInfo(String rgName, Map<String, Object> resourceGroups, boolean hasNonDynamicUpdates) {
    List<Map<String, String>> targets = new ArrayList<Map<String, String>>();
    Map<String, Object> rgInfo = (Map<String, Object>)resourceGroups.get(rgName);
    // A missing group gives an empty list plus a warning, not an exception.
    if (rgInfo == null) {
      logger.log(Level.WARNING, "ResourceGroup ''{0}'' does not contain any information", rgName);
    } else {
      List<Map<String, Object>> effectiveTargets = (List<Map<String, Object>>)rgInfo.get(EFFECTIVE_TARGETS);
      if (effectiveTargets != null) {
        for (Map<String, Object> effectiveTargetInfo: effectiveTargets) {
          // Gives you required information only
          targets.add(getRequiredTargetInfo(effectiveTargetInfo, hasNonDynamicUpdates));
        }
      } else {
        logger.log(Level.WARNING, "EffectiveTargets information is not available for the resource group ''{0}''", rgName);
      }
    }

    return targets;
  }

  /**
   * Get required Target information which includes corresponding cluster information, server information
   *
   * @param targetInfo EffectiveTarget information
   * @param hasNonDynamicUpdates whether host names and URI prefix are included
   * @return A map of EffectiveTargets information which includes virtual-target, origin-server-pool and origin-servers {...}
   */
  private Map<String, String> getRequiredTargetInfo(Map<String, Object> targetInfo, boolean hasNonDynamicUpdates) {
    Map<String, String> requiredTargetInfo = new HashMap<String, String>();

    // A missing Name stores null as the virtual-target value.
    String vtName = (String)targetInfo.get("Name");
    requiredTargetInfo.put(OTDConstants.VIRTUAL_TARGET, vtName);

    if (hasNonDynamicUpdates) {
      // When the flag is set both keys are always present, with null values if the snapshot lacks
      // them.
      String host = (String) targetInfo.get("HostNames");
      requiredTargetInfo.put(OTDConstants.VIRTUAL_SERVER_HOST_NAME, host);

      String uriPrefix = (String) targetInfo.get("UriPrefix");
      requiredTargetInfo.put(OTDConstants.URI_PREFIX, uriPrefix);
    }

    // Literal "Cluster" is the same key as CLUSTER.
    Map<String, Object> clusterInfo = (Map<String, Object>)targetInfo.get("Cluster");
    // Without clusters, the target's own Server map is used and origin-server-pool is left unset.
    if (clusterInfo == null || clusterInfo.size() == 0) {
      logger.log(Level.WARNING, "Cluster information is not available for the VirtualTarget ''{0}''", vtName);
      Map<String, Object> serverInfo = (Map<String, Object>)targetInfo.get(SERVER);
      if (serverInfo != null)
        requiredTargetInfo.put(OTDConstants.ORIGIN_SERVERS, getServerInfoString(serverInfo));
    } else {
      // Each cluster overwrites both keys, so with several clusters only one survives, in the
      // snapshot map's iteration order.
      for (String clusterName: clusterInfo.keySet()) {
        requiredTargetInfo.put(OTDConstants.ORIGIN_SERVER_POOL, clusterName);
        Map<String, Object> clusterInfoMap = (Map<String, Object>)clusterInfo.get(clusterName);
        if (clusterInfoMap == null) {
          logger.log(Level.WARNING, "Cluster ''{0}'' does not contain any information", clusterName);
        } else {
          Map<String, Object> serverInfo = (Map<String, Object>)clusterInfoMap.get(SERVER);
          if (serverInfo == null) {
            logger.log(Level.WARNING, "Server information is not available for the Cluster ''{0}''", clusterName);
          } else {
            requiredTargetInfo.put(OTDConstants.ORIGIN_SERVERS, getServerInfoString(serverInfo));
          }
        }
      }
    }

    return requiredTargetInfo;
  }

  /**
   * Get Server information.
   *
   * @param serverInfoMap Map of server information
   * @return Comma separated ListenAddress and ListenPort (e.g. ms01.example:8031, ms02.example:8031)
   */
  private String getServerInfoString(Map<String, Object> serverInfoMap) {

    // Builds "host:port, " per usable server. Example: ms01.example:8031 and ms02.example:8032
    // give "ms01.example:8031, ms02.example:8032, " before trimming.
    String resStr = "";
    for (String serverName: serverInfoMap.keySet()) {
      Map<String, Object> serverInfo = (Map<String, Object>)serverInfoMap.get(serverName);
      if (serverInfo != null) {
        String host = (String)serverInfo.get("ListenAddress");
        // A blank ListenAddress falls back to the NodeManager address of the server's machine.
        if (host == null || host.trim().length() == 0) {
          host = this.getMachineHostName(serverInfo);
        } else {
          host = OTDUtil.getHostName(host);
        }
        // A server missing a host or a port is logged and left out; the others are still listed.
        if (host == null || host.trim().length() == 0)
          logger.log(Level.WARNING, "ListenAddress information is not available for the server ''{0}''", serverName);

        // ListenPort must be an Integer; any other type throws ClassCastException.
        Integer port = (Integer)serverInfo.get("ListenPort");
        if (port == null)
          logger.log(Level.WARNING, "ListenPort information is not available for the server ''{0}''", serverName);

        if (host != null && host.trim().length() > 0 && port != null)
          resStr += host + ":" + port + ", ";
      }
    }

    // Trims the trailing ", ", two characters. Null rather than "" when no server qualified.
    if (resStr.length() > 0)
      return resStr.substring(0, resStr.length()-2); // skip last ", "

    return null;
  }

  // Falls back to the NodeManager ListenAddress of the server's machine.
  private String getMachineHostName(Map<String, Object> serverInfo) {
    // Returns the first non-null NodeManager ListenAddress found across machines; a blank address
    // is not skipped.
    Map<String, Object> machineInfo = (Map<String, Object>)serverInfo.get(MACHINE);
    if (machineInfo != null) {
      for (String machineName: machineInfo.keySet()) {
        Map<String, Object> info = (Map<String, Object>)machineInfo.get(machineName); // NodeManager, ...
        if (info == null)
          continue;
        Map<String, Object> nmInfo = (Map<String, Object>)info.get("NodeManager");
        if (nmInfo != null) {
          for (String nm: nmInfo.keySet()) {
            Map<String, Object> nmProps = (Map<String, Object>)nmInfo.get(nm);
            if (nmProps != null) {
              String listenAddress = (String)nmProps.get("ListenAddress");
              if (listenAddress != null)
                return OTDUtil.getCanonicalHostName(OTDUtil.getHostName(listenAddress));
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Whitespace-only names are rejected as well as null and empty.
   */
  private void validatePartitionName(String partitionName) throws LifecycleException {
    if (partitionName == null || partitionName.trim().length() == 0) {
      throw new LifecycleException("Partition name can not be null (or) empty.");
    }
  }

  /**
   * Checks only that the context and its property map exist, not their contents.
   */
  private void validateLifecycleContext(LifecycleContext ctx) throws LifecycleException {
    if (ctx == null) {
      throw new LifecycleException("LifecycleContext can not be null.");
    }

    Map ctxProps = ctx.getProperties();
    if (ctxProps == null) {
      throw new LifecycleException("LifecycleContext properties can not be null.");
    }
  }
}
