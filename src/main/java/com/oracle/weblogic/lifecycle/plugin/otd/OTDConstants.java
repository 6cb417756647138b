/*
 * String keys and values shared by the OTD plugin code. Several are keys in the maps sent to OTD
 * configuration calls: name, resource-group and phase for migration, and virtual-target,
 * origin-server-pool and origin-servers for each effective target.
 */
package com.oracle.weblogic.lifecycle.plugin.otd;

 /**
  * OTD Related constants.
  */
public class OTDConstants {

  public static final String NAME = "name";
  public static final String RESOURCE_GROUP = "resource-group";
  public static final String ORIGIN_SERVER_POOL = "origin-server-pool";
  public static final String ORIGIN_SERVERS = "origin-servers";
  public static final String VIRTUAL_SERVER = "virtual-server";
  /**
   * Set from a target's HostNames, with URI_PREFIX, only when the context carries
   * NonDynamicProperties.
   */
  public static final String VIRTUAL_SERVER_HOST_NAME = "virtual-server-host-name";
  public static final String VIRTUAL_TARGET = "virtual-target";
  public static final String CURRENT_ORIGIN_SERVER_POOL = "current-origin-server-pool";
  public static final String TARGET_ORIGIN_SERVER_POOL = "target-origin-server-pool";
  /**
   * Value is a comma-separated host:port list, e.g. "ms01.example:8041, ms02.example:8042".
   */
  public static final String TARGET_ORIGIN_SERVERS = "target-origin-servers";
  public static final String PHASE = "phase";
  public static final String DEFAULT_LISTENER="http-listener-1";
  public static final String URI_PREFIX = "uri-prefix";
  public static final String DEFAULT_URI_PREFIX = "/*";
  public static final String START_QUIESCE = "start-quiesce";
  public static final String END_QUIESCE = "end-quiesce";
  public static final String HOST = "host";
  public static final String PORT = "port";
  /**
   * Compared case-insensitively to pick the OTD partition in associate and dissociate.
   */
  public static final String PARTITION_TYPE = "otd";
}
