/*
 * Connects over JMX to a WebLogic domain described by a lifecycle runtime's properties, and uses
 * the edit and domain-runtime MBean servers to run edit sessions and read server, cluster and
 * partition details. It also polls a managed server's readiness URL over HTTP. An edit goes
 * through getJMXConnector (the edit server by default), connectToRuntime, getCfgRootForEdit to
 * start a session, then saveAndActivate or undoUnactivatedChanges, and finally closeJMXConnection.
 * The lookup methods that take a LifecycleRuntime open their own domainruntime connector and close
 * it in a finally block. The static kernelId subject lets getLocalDomain read the local server's
 * configuration, which supplies the readiness and REST client timeouts.
 */
package com.oracle.weblogic.lifecycle.plugin.wls;

import com.oracle.weblogic.lifecycle.LifecycleException;
import com.oracle.weblogic.lifecycle.LifecycleManager;
import com.oracle.weblogic.lifecycle.LifecycleOperationType;
import com.oracle.weblogic.lifecycle.LifecyclePartition;
import com.oracle.weblogic.lifecycle.LifecycleRuntime;
import com.oracle.weblogic.lifecycle.RuntimeManager;
import com.oracle.weblogic.lifecycle.core.LifecyclePartitionImpl;
import com.oracle.weblogic.lifecycle.core.LifecycleUtils;
import com.oracle.weblogic.lifecycle.properties.PropertyValueFactory;
import com.oracle.weblogic.lifecycle.properties.StringPropertyValue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.inject.Inject;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.jvnet.hk2.annotations.Service;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.MachineMBean;
import weblogic.management.configuration.NodeManagerMBean;
import weblogic.management.configuration.PartitionMBean;
import weblogic.management.configuration.RestfulManagementServicesMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.jmx.MBeanServerInvocationHandler;
import weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean;
import weblogic.management.mbeanservers.runtime.RuntimeServiceMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.runtime.ClusterRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

@Service
 public class  WLSHelper {

  @Inject
  RuntimeManager runtimeManager;
  @Inject
  LifecycleManager lifecycleManager;
  private static final WLSPluginMessageTextFormatter messageTextFormatter = WLSPluginMessageTextFormatter
      .getInstance();
    /**
     * Obtained once when the class loads, through a privileged action, and used only by
     * getLocalDomain to reach the runtime access tree of the server this code runs in.
     */
    private static final AuthenticatedSubject kernelId =
        (AuthenticatedSubject) AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

  /**
   * Uses the edit MBean server, so the connection it returns can start an edit session through
   * getCfgRootForEdit.
   */
  protected JMXConnector getJMXConnector(LifecycleRuntime runtime) throws LifecycleException {
    return getJMXConnector(runtime, "weblogic.management.mbeanservers.edit");
  }

  /**
   * Reads hostname, port, username, password and protocol from the runtime properties. A missing
   * hostname or port throws NullPointerException before any connection is tried, and only
   * IOException from connecting is wrapped in LifecycleException.
   */
  protected JMXConnector getJMXConnector(LifecycleRuntime runtime, String mserver) throws LifecycleException {

    Properties runtimeProperties = runtime.getRuntimeProperties();
    String hostname = runtimeProperties.getProperty("hostname");
    String stringPort = runtimeProperties.getProperty("port");

    String username = runtimeProperties.getProperty("username");
    String password = runtimeProperties.getProperty("password");
    String protocol = runtimeProperties.getProperty("protocol");

    Objects.requireNonNull(hostname);
    Objects.requireNonNull(stringPort);

    // Integer.decode accepts decimal, hex ("0x1B59" or "#1B59") and octal, so a port written as
    // "07001" decodes as octal 3585. A non-numeric value throws NumberFormatException, which is
    // not wrapped.
    Integer port = Integer.decode(runtimeProperties.getProperty("port"));

    try {
      return initConnection(hostname, port, username, password,  mserver, protocol);
    } catch (IOException e) {
      throw new LifecycleException(e);
    }
  }
  
   /**
    * openConnection only builds the connection object, and the caller still has to connect.
    * MalformedURLException is a subclass of IOException, so it is caught first, and both are
    * wrapped the same way.
    */
   protected HttpURLConnection getHttpConnection(String url) throws LifecycleException {
    try {
      return (HttpURLConnection) new URL(url).openConnection();
    } catch (MalformedURLException e) {
      throw new LifecycleException(e);
    } catch (IOException e) {
      throw new LifecycleException(e);
    }
   }
   
 /**
  * Calls on the returned proxy are forwarded over the given connection to the MBean at
  * DomainRuntimeServiceMBean.OBJECT_NAME.
  */
 public DomainRuntimeServiceMBean   getDomainRuntimeService (MBeanServerConnection connection) throws MalformedObjectNameException {
    DomainRuntimeServiceMBean domainRuntimeService  = (DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(connection, new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME));
      return domainRuntimeService;
     }
 
  /**
   * Same pattern as getDomainRuntimeService, but the proxy targets the RuntimeServiceMBean name on
   * the connection.
   */
  public RuntimeServiceMBean   getRuntimeService (MBeanServerConnection connection) throws MalformedObjectNameException {
    RuntimeServiceMBean runtimeService  = (RuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(connection, new ObjectName(RuntimeServiceMBean.OBJECT_NAME));
      return runtimeService;
     }
  


   protected MBeanServerConnection connectToRuntime(JMXConnector connector) throws LifecycleException {
     try {
       return connector.getMBeanServerConnection();
     } catch (IOException e) {
       throw new LifecycleException(e);
     }
   }

   /**
    * Fixed name of the edit service in the edit MBean server. It is rebuilt on every call, and the
    * checked exception is wrapped.
    */
   protected ObjectName getEditService() throws LifecycleException {
     try {
       return new ObjectName("com.bea:Name=EditService,Type=weblogic.management.mbeanservers.edit.EditServiceMBean");
     } catch (MalformedObjectNameException e) {
       throw new LifecycleException(e);
     }
   }

protected ObjectName getDomainRuntimeService() throws LifecycleException {
     try {
       return new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
     } catch (MalformedObjectNameException e) {
       throw new LifecycleException(e);
     }
   }

   /**
    * Starting an edit session takes the domain edit lock. The root it returns should be followed
    * by saveAndActivate or undoUnactivatedChanges, and any failure, checked or not, becomes a
    * LifecycleException.
    */
   protected ObjectName getCfgRootForEdit (MBeanServerConnection connection) throws LifecycleException {

     try {

       return startEditSession(connection, getEditService());

     } catch (Exception e) {
       throw new LifecycleException(e);
     }

   }

  /**
   * Read-only counterpart of getCfgRootForEdit: no edit session is started, and the result may be
   * null when the domain runtime service yields no configuration.
   */
  protected ObjectName getCfgRootForLookUp (MBeanServerConnection connection) throws LifecycleException {

     try {

       return getDomainRootFromDomainRuntimeService(connection);

     } catch (Exception e) {
       throw new LifecycleException(e);
     }

   }

    /**
     * Save comes first, so the pending changes are written before activate is called. The
     * activation task's Error attribute is then checked. A null Error counts as success, and an
     * error whose composite type name is the THROWABLE type becomes a LifecycleException carrying
     * its Message.
     */
    protected void saveAndActivate(MBeanServerConnection connection) throws LifecycleException {
    try {
      ObjectName cfgMgr = (ObjectName) connection.getAttribute(getEditService(), "ConfigurationManager");
      connection.invoke(cfgMgr, "save", null, null);
      ObjectName task = activate(connection, getEditService());
      CompositeDataSupport data = (CompositeDataSupport) connection.getAttribute(task, "Error");
      
      if (data !=null && "javax.management.openmbean.CompositeType.THROWABLE".equals(data.getCompositeType().getTypeName())) {
        throw new LifecycleException((String)data.get("Message"));
      }
    } catch (InstanceNotFoundException | MBeanException | ReflectionException | IOException | AttributeNotFoundException e) {
      throw new LifecycleException(e);
    }

  }

  /**
   * Undoes changes only when this connection's user is the current editor. That way a session that
   * never started, or one held by someone else, is left alone instead of raising an error.
   */
  protected void undoUnactivatedChanges(MBeanServerConnection connection) throws LifecycleException {
    try {
      ObjectName cfgMgr = (ObjectName) connection.getAttribute(getEditService(), "ConfigurationManager");
      Boolean isEditor = (Boolean) connection.getAttribute(cfgMgr, "Editor");
      if (isEditor) {
       connection.invoke(cfgMgr, "undoUnactivatedChanges", null, null);
      } 
    } catch (InstanceNotFoundException | MBeanException | ReflectionException | IOException | AttributeNotFoundException e) {
      throw new LifecycleException(e);
    }
  }
  /**
   * Accepts null, so callers can close in a finally block without checking first.
   */
  protected void closeJMXConnection(JMXConnector connector) throws LifecycleException {
    if (connector != null) {
      try {
        connector.close();
      } catch (IOException e) {
        throw new LifecycleException(e);
      }
    }
  }

  protected static JMXConnector initConnection(String hostname, Integer port, String username, String password, String mserver, String protocol)
    throws IOException {

    if (protocol == null || protocol.isEmpty()) {
      protocol = "t3";
    }
    String jndiroot = "/jndi/";

    JMXServiceURL serviceURL = null;

    Hashtable h = new Hashtable();
    if (username != null && password != null) {
      serviceURL = new JMXServiceURL(protocol, hostname, port.intValue(), jndiroot + mserver);
      h.put("java.naming.security.principal", username);
      h.put("java.naming.security.credentials", password);
    } else {
      // With either credential missing, hostname, port and protocol are ignored, and a wlx URL
      // with no host and port 0 is used instead.
      serviceURL = new JMXServiceURL("wlx", null, 0, jndiroot + mserver);
    }
    // Lets JMXConnectorFactory find WebLogic's connector providers for the t3 and wlx protocols.
    h.put("jmx.remote.protocol.provider.pkgs", "weblogic.management.remote");
    return JMXConnectorFactory.connect(serviceURL, h);
  }
  public static MBeanServerConnection getConnection(JMXConnector connector) throws IOException {
    return connector.getMBeanServerConnection();
  }

 /**
  * Passes 60000 and 120000 ms as the two int arguments to the configuration manager's startEdit
  * operation. A null root is reported as a LifecycleException that names the service.
  */
 protected ObjectName startEditSession(final MBeanServerConnection connection, ObjectName service) throws LifecycleException,
    AttributeNotFoundException, ReflectionException, MBeanException, InstanceNotFoundException, IOException {

    ObjectName cfgMgr = (ObjectName) connection.getAttribute(service, "ConfigurationManager");
    ObjectName domainConfigRoot = 
      (ObjectName)connection.invoke(cfgMgr, "startEdit", 
                                 new Object[] {new Integer(60000), new Integer(120000)}, 
                                 new String[] {"java.lang.Integer", "java.lang.Integer"});
                                 
      if (domainConfigRoot == null) {
      throw new LifecycleException(messageTextFormatter.editSessionNoStart(service.toString()));
    }

    return domainConfigRoot;
  }
  
   /**
    * Starts activation with a 120000 ms timeout and returns the task's object name without
    * checking it. saveAndActivate reads the task's Error attribute afterwards.
    */
   protected ObjectName activate(final MBeanServerConnection connection, ObjectName service) throws AttributeNotFoundException,  MBeanException, ReflectionException, InstanceNotFoundException, IOException {


    ObjectName cfgMgr = (ObjectName)connection.getAttribute(service, "ConfigurationManager");
    ObjectName task = (ObjectName)connection.invoke( cfgMgr, "activate", new Object[]{new Long(120000L)}, 
                               new String[]{ "java.lang.Long" } );


    return task;
  }

  
/** 
   * Get Server details for the managed server named in the properties. Address and port are taken
   * from the ServerRuntimeMBean if it is available, otherwise from the ServerMBean of the domain configuration.
   * 
   * @param runtime
   * @param properties
   * @return Map Contains Port and Address
   * @throws LifecycleException
   */
  public  Map getServerMBeanDetails(LifecycleRuntime runtime, Map properties) throws LifecycleException {
    // Passes wait=false, so the server runtime is looked up once before falling back to the
    // configured values.
    return getServerMBeanDetails(runtime, properties, false);
   }

   /**
    * Opens a connector to the domain runtime MBean server and closes it in finally, even when the
    * lookup throws.
    */
   public Map getServerMBeanDetails(LifecycleRuntime runtime, Map properties, boolean wait) throws LifecycleException {
    JMXConnector connector = getJMXConnector(runtime, "weblogic.management.mbeanservers.domainruntime");
    Map returnMap = null;
    try {
      MBeanServerConnection connection = connectToRuntime(connector);
      returnMap = getServerMBeanDetails(connection, properties, wait);
      } finally {
      closeJMXConnection(connector);
      }
    return returnMap;
   }
  /**
   * A null properties map throws NullPointerException, and so does a missing "managedserver"
   * entry, with a message. Possible result keys are address, port, domain, machineAddressList,
   * nodeManagerListenAddress and nodeManagerListenPort. A name found neither running nor
   * configured gives an empty map, and any other failure is wrapped in LifecycleException.
   */
  public  Map getServerMBeanDetails(MBeanServerConnection connection, Map properties, boolean wait) throws LifecycleException {
    Objects.requireNonNull(properties);
    Map returnMap = new HashMap();
    String managedServerName = (String) properties.get("managedserver");
    Objects.requireNonNull(managedServerName, messageTextFormatter.managedServerNotSpecified());  
    try {
      DomainRuntimeServiceMBean  domainRuntimeService  = (DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(connection, new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME));
      DomainMBean domain = domainRuntimeService.getDomainConfiguration();

      long serverRuntimeTimeout = LifecycleUtils.getServerRuntimeTimeout();
      // Deadline for the polling loop. For example, a 30000 ms timeout started at time T stops at
      // the first check after T+30000. The 100 ms sleep and lookup time can push past it slightly.
      long maxTime = System.currentTimeMillis() + serverRuntimeTimeout;
      
      if (LifecycleUtils.isDebugEnabled()) {
        LifecycleUtils.debug("WLSHelper.getServerMBeanDetails : server : " + managedServerName + " wait : " + wait + " timeout : " + serverRuntimeTimeout + " millis");
      }
      
      boolean serverRuntimeMbeanFound = false;
      // Any exception from lookupServerRuntime is swallowed and treated like a server that is not
      // running yet.
      while (!serverRuntimeMbeanFound) {
        try {
          // In WLS, in the runtime access tree the ServerRuntime MBeans appear only on any cluster members 
          // that are started.  They will not appear for any non-running server.
          // In case of cloud, the server may have been just started and the runtime MBean would not have
          // appeared.  So we try to look it up, if not waiting for the runtime MBean, only try once.
          // Otherwise, try until we get the ServerRuntimeMBean or until server times out. 
          ServerRuntimeMBean serverRuntimeMBean = domainRuntimeService.lookupServerRuntime(managedServerName);
          if (serverRuntimeMBean != null) {
            returnMap.put("address", serverRuntimeMBean.getListenAddress());
            returnMap.put("port", serverRuntimeMBean.getListenPort());
            serverRuntimeMbeanFound = true;
            if (LifecycleUtils.isDebugEnabled()) {
              LifecycleUtils.debug("WLSHelper.getServerMBeanDetails : Obtained values from ServerRuntimeMBean : " + returnMap);
            }
            break;
          }
        } catch (Exception e) {
          // Ignore this, if we need to wait for the runtime mbean, wait and try again
          // if we don't need to wait, break out of the loop
        }
            
        // Without wait, exactly one attempt is made.
        if (!wait) {
          break;
        }
        
        try {
          Thread.sleep(100); // Take a nap
        } catch (Exception ex) {
          // something wrong, log it and keep trying until the timeout
          if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSHelper.getServerMBeanDetails", ex);
          }
        }
        
        // The deadline is checked after the sleep, so at least one attempt is made even with a
        // zero timeout.
        if (System.currentTimeMillis() > maxTime) { // time out
          if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSHelper.getServerMBeanDetails : Timeout getting values from ServerRuntimeMBean after " + serverRuntimeTimeout + " millis");
          }
          break;
        }
     } // end of while

     // After trying to get address, port dynamically, look for ServerMBean and get address and port from it as fallback 
     ServerMBean serverMbean = domain.lookupServer(managedServerName);
     if (serverMbean != null) {
        // get Address and port if we did not get them from DRSM.lookupServerRuntime() 
        if (!serverRuntimeMbeanFound) {
          if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSHelper.getServerMBeanDetails : Did not get values from ServerRuntimeMBean. Getting from serverMbean " + serverMbean);
          }
          String address = serverMbean.getListenAddress();
          int port = serverMbean.getListenPort();
          
          returnMap.put("address", address);     
          returnMap.put("port", new Integer(port));
          if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug("WLSHelper.getServerMBeanDetails : Obtained values from ServerMBean : " + returnMap);
          }
        }
       
        // Get Domain name using ServerMBean details
        getDomainInfo(returnMap, connection, serverMbean.getObjectName());

        // Get Machine information
        MachineMBean machine = serverMbean.getMachine();

        // A machine's addresses go into the map as a String[] only when there is at least one.
        // Node manager address and port are added only when a node manager is configured.
        if(machine != null) {
          String[] listenAddress = machine.getAddresses();
          if (listenAddress != null && listenAddress.length > 0) {
            returnMap.put("machineAddressList", listenAddress);
          }
          NodeManagerMBean nodeManagerMBean = machine.getNodeManager();
          if(nodeManagerMBean != null) {
            returnMap.put("nodeManagerListenAddress", nodeManagerMBean.getListenAddress());
            returnMap.put("nodeManagerListenPort", nodeManagerMBean.getListenPort());
          }
        } 
     } 

     if (LifecycleUtils.isDebugEnabled()) {
       LifecycleUtils.debug("WLSHelper.getServerMBeanDetails : returning values : " + returnMap);
     }
     return returnMap;    
    } catch (Exception ex) {
        throw new LifecycleException(ex);
    }
  }

  /**
   * The ServerMBean's Parent attribute is the domain's object name, and its Name key gives the
   * domain name. A null Parent throws NullPointerException, which the caller wraps.
   */
  private void getDomainInfo(Map properties, MBeanServerConnection connection, ObjectName  serverObject) throws Exception {
    ObjectName domain = (ObjectName) connection.getAttribute(serverObject, "Parent");
    properties.put("domain", domain.getKeyProperty("Name"));

   }

 /**
  * Works in two passes. First it registers every configured partition the runtime does not yet
  * know, by name and partition ID. Then it deletes runtime partitions that are no longer
  * configured, passing source "wls" and operation DELETE_PARTITION. When getPartitions returns
  * null, neither pass runs.
  */
 public void syncPartitions (LifecycleRuntime runtime, MBeanServerConnection connection, DomainRuntimeServiceMBean domainRuntimeService) throws InstanceNotFoundException, IOException, LifecycleException {

    domainRuntimeService.getDomainRuntime();

    DomainMBean domainConfiguration = domainRuntimeService.getDomainConfiguration();
     PartitionMBean[] partitionMBeans = domainConfiguration.getPartitions();

    List<String> partitionNameListFromMbean = new ArrayList<String>();
    if(partitionMBeans != null) {
       for(PartitionMBean partitionMBean:partitionMBeans) {
         partitionNameListFromMbean.add(partitionMBean.getName());
         
         if(runtime.getPartition(partitionMBean.getName()) == null) { 
           runtime.registerPartition(partitionMBean.getName(), partitionMBean.getPartitionID());
         }
      }
        // Read after the registration pass, so newly registered partitions are in the list, but
        // their names are in partitionNameListFromMbean and they are not deleted.
        List<LifecyclePartition> partitionList = runtime.getPartitions();
        
        for(LifecyclePartition lpartition:partitionList) {
          String runtimepartitionName = lpartition.getPartitionName();
          if(!partitionNameListFromMbean.contains(runtimepartitionName)){
             // The global partition is never deleted. Case is ignored, so for runtime "rt1" a
             // partition named "RT1-domain" is kept.
             if(!runtimepartitionName.equalsIgnoreCase(getGlobalPartitionName(lpartition.getRuntimeName()))){
              Map properties = new HashMap();
              StringPropertyValue sourceValue = PropertyValueFactory.getStringPropertyValue("wls");
              StringPropertyValue operationValue = PropertyValueFactory.getStringPropertyValue(LifecycleOperationType.DELETE_PARTITION.toString());
              properties.put("source", sourceValue);
              properties.put("operation", operationValue);
               runtime.deletePartition(runtimepartitionName, properties);
          }
        }
      }
    }   
 }

 /**
  * Builds new LifecyclePartitionImpl objects of type "wls" from the domain configuration, tagged
  * with the runtime's name, and does not register them with the runtime. A null partition array
  * gives an empty list.
  */
 public List<LifecyclePartition> getAllPartitions (LifecycleRuntime runtime, MBeanServerConnection connection, DomainRuntimeServiceMBean domainRuntimeService) throws InstanceNotFoundException, IOException, LifecycleException {

    domainRuntimeService.getDomainRuntime();

    DomainMBean domainConfiguration = domainRuntimeService.getDomainConfiguration();
     PartitionMBean[] partitionMBeans = domainConfiguration.getPartitions();

    List<LifecyclePartition> partitionList = new ArrayList<LifecyclePartition>();

    if(partitionMBeans != null) {
       for(PartitionMBean partitionMBean:partitionMBeans) {
         
          String id = partitionMBean.getPartitionID();
          String name = partitionMBean.getName();
          String partitionType = "wls";
          String runtimeName = runtime.getRuntimeName(); 
          LifecyclePartition partition = new LifecyclePartitionImpl(id, name, partitionType, runtimeName);
          partitionList.add(partition);
      }
      
    }
     return partitionList;    
  }
  
  
  /**
   * Returns null when the proxy or its DomainMBean is null, and wraps every other failure in
   * LifecycleException.
   */
  protected ObjectName getDomainRootFromDomainRuntimeService (final MBeanServerConnection connection) throws LifecycleException {

     try {
       DomainRuntimeServiceMBean  domainRuntimeService  = (DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(connection, new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME));
        if (domainRuntimeService == null) {
          return null;
        }
        DomainMBean domainMBean = domainRuntimeService.getDomainConfiguration();
        if (domainMBean == null) {
          return null;
        }
        return domainMBean.getObjectName();


     } catch (Exception ex) {
        throw new LifecycleException(ex);
     }
  }

  /**
   * For example, runtime "rt1" gives "rt1-DOMAIN".
   */
  private String getGlobalPartitionName(String runtimeName) {
    return runtimeName + "-DOMAIN";
  }

/**
 * Maps each server name to a map of its port and address, for server runtimes whose cluster name
 * matches clusterName ignoring case. Servers with no cluster runtime are skipped, and a null
 * clusterName matches nothing, giving an empty map. The connector is closed in finally.
 */
Map getClusterDetails(LifecycleRuntime runtime, String clusterName) throws LifecycleException {
  Map clusterDetails = new HashMap();
  JMXConnector connector = getJMXConnector(runtime, "weblogic.management.mbeanservers.domainruntime");
  try {
    MBeanServerConnection connection = connectToRuntime(connector);
    DomainRuntimeServiceMBean domainRuntimeService= (DomainRuntimeServiceMBean)MBeanServerInvocationHandler.newProxyInstance(connection, new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME));
    domainRuntimeService.getDomainConfiguration();
    ServerRuntimeMBean[] serverRuntimeMBeans = domainRuntimeService.getServerRuntimes();
    for(ServerRuntimeMBean serverRuntimeMBean: serverRuntimeMBeans){
      ClusterRuntimeMBean clusterRuntimeMBean =  serverRuntimeMBean.getClusterRuntime();
  
  if(clusterRuntimeMBean != null) {
    if ((clusterRuntimeMBean.getName()).equalsIgnoreCase(clusterName)) {
      Map serverDetails = new HashMap();
      serverDetails.put("port", serverRuntimeMBean.getListenPort());
      serverDetails.put("address", serverRuntimeMBean.getListenAddress());
      clusterDetails.put(serverRuntimeMBean.getName(), serverDetails);
    }
  }
    }
   
  } catch (Exception ex) {
     throw new LifecycleException(ex);
     } finally {
      closeJMXConnection(connector);
      }
   
   return clusterDetails;

}
  /**
   * Invokes the configuration manager's resolve operation with true and a 120000 ms timeout, and
   * returns the task name without inspecting it.
   */
  protected ObjectName resolve(final MBeanServerConnection connection)
            throws AttributeNotFoundException, MBeanException, ReflectionException, InstanceNotFoundException, IOException, LifecycleException{
        
        
        ObjectName cfgMgr = (ObjectName)connection.getAttribute(getEditService(), "ConfigurationManager");

        ObjectName  task = (ObjectName)connection.invoke(cfgMgr, "resolve", 
                                  new Object[] {new Boolean(true), new Long(120000L)}, 
                                  new String[] {"java.lang.Boolean", "java.lang.Long"});
        
        
        return task;
      }

/**
 * Same as getDomainRootFromDomainRuntimeService, but goes through RuntimeServiceMBean, which
 * exposes the configuration seen by the server the connection reaches.
 */
protected ObjectName getDomainRootFromRuntimeService (final MBeanServerConnection connection) throws LifecycleException {

     try {
       RuntimeServiceMBean  runtimeService  = (RuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(connection, new ObjectName(RuntimeServiceMBean.OBJECT_NAME));
        if (runtimeService == null) {
          return null;
        }
        DomainMBean domainMBean = runtimeService.getDomainConfiguration();
        if (domainMBean == null) {
          return null;
        }
        return domainMBean.getObjectName();


     } catch (Exception ex) {
        throw new LifecycleException(ex);
     }
  }



  /**
   * Returns false when any argument is null, when the timeout passes, when the thread is
   * interrupted, or when any Throwable is thrown, including an unexpected HTTP status from
   * isReady. It returns true as soon as a probe answers OK.
   */
  boolean waitForServerReady(String managedServerName, String address, Integer port) {
    String debugPrefix = "WLSRuntimePlugin.waitForServerReady(server=" + managedServerName + ", address=" + address + ", port=" + port + ") ";
    if (managedServerName == null || address == null || port == null) {
      if (LifecycleUtils.isDebugEnabled()) {
        LifecycleUtils.debug(debugPrefix + " returning false because managedServerName, address and/or port is null");
      }

      return false;
    }

    try {
      String readyAppUrl = getReadyAppUrl(managedServerName, address, port);
      // Timeout comes from the local domain's lifecycle manager configuration, not from the target
      // server.
      long serverReadyTimeout = getLocalDomain().getLifecycleManagerConfig().getServerReadyTimeout();    
      int retryInterval = 5000;
      
      long maxTime = serverReadyTimeout + System.currentTimeMillis();
      // Checking isInterrupted here makes the loop stop once sleepBeforeRetry has restored the
      // interrupt flag.
      while (System.currentTimeMillis() < maxTime && !Thread.currentThread().isInterrupted()) {
        long lastRequestStartTime = System.currentTimeMillis();
        if (isReady(managedServerName, readyAppUrl)) {
          if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug(debugPrefix + " returning true since the managed server is ready.");
          }          
          return true;
        }
        
        sleepBeforeRetry(lastRequestStartTime, retryInterval);
      }

      if (LifecycleUtils.isDebugEnabled()) {
        LifecycleUtils.debug(debugPrefix + " returning false since the managed server was not ready within " + serverReadyTimeout + " milliseconds.");
      }           
      return false;
    } catch(Throwable t) {
      if (LifecycleUtils.isDebugEnabled()) {
        LifecycleUtils.debug(debugPrefix + " returning false since an unexpected exception occurred while waiting for the managed server to reach the ready state", t);
      }
    }

    return false;
  }

  /**
   * Spacing is measured from the start of the last request, so interval time includes time spent
   * in the request. For example, a 1200 ms request followed by a 5000 ms interval sleeps 3800 ms,
   * and a 6000 ms request does not sleep at all.
   */
  private void sleepBeforeRetry(long lastRequestStartTime, long retryInterval) {
    long retryTime = lastRequestStartTime + retryInterval;
    long currentTime = System.currentTimeMillis();
    long sleepTime = retryTime - currentTime;
    if (sleepTime > 0) {
      try {
        Thread.sleep(sleepTime);
      } catch (InterruptedException e) {
        // Restores the interrupt flag instead of swallowing it, so the caller's polling loop can
        // see it and stop.
        Thread.currentThread().interrupt();
        if (LifecycleUtils.isDebugEnabled()) {
          LifecycleUtils.debug("WLSRuntimePlugin.sleepBeforeRetry failed", e);
        }        
      }
    }
  }

  /**
   * Creates a client for each probe and closes it in finally. 200 means ready, and 503 means not
   * yet, so polling continues. Any other status throws LifecycleException, which ends
   * waitForServerReady with false.
   */
  private boolean isReady(String managedServerName, String readyAppUrl) throws LifecycleException {
    String debugPrefix = "WLSRuntimePlugin.isReady(managedServerName=" + managedServerName + ", readyAppUrl=" + readyAppUrl + ") ";        
    Client client = getClient();
    try {
      WebTarget target = client.target(readyAppUrl);
      Invocation.Builder bldr = target.request();
      Response rsp = bldr.get();
      int status = rsp.getStatus();
      if (LifecycleUtils.isDebugEnabled()) {
        LifecycleUtils.debug(debugPrefix +"the ready app returned the http status code " + status);
      }

      if (status == Response.Status.OK.getStatusCode()) {
        return true;
      } else if (status == Response.Status.SERVICE_UNAVAILABLE.getStatusCode()) {
        return false;
      } else {
        throw new LifecycleException("Received an unexpected http status code: " + status);
      }
    } finally {
      closeClient(client);
    }
  }

  /**
   * Connect and read timeouts come from the local domain's REST management settings. When both are
   * zero, the default client is returned. Each timeout is set only when positive, so connect 5000
   * with read 0 sets just the connect timeout.
   */
  private Client getClient() {
    RestfulManagementServicesMBean restConfig = getLocalDomain().getRestfulManagementServices();
    int connectTimeout = restConfig.getDelegatedRequestConnectTimeoutMillis();
    int readTimeout = restConfig.getDelegatedRequestReadTimeoutMillis();

    if (connectTimeout == 0 && readTimeout == 0) {
      // Do not set any particular properties.
      return ClientBuilder.newClient();
    }

    ClientConfig config = new ClientConfig();
    if (connectTimeout > 0) {
      // value needs to be a Integer object in order for the connection timeout to be set
      config.property("jersey.config.client.connectTimeout", connectTimeout);        
    }

    if (readTimeout > 0) {
      // value needs to be a Integer object in order for the read timeout to be set
      config.property("jersey.config.client.readTimeout", readTimeout);
    }

    return ClientBuilder.newClient(config);
  }


  /**
   * Close failures are logged at debug and never rethrown, so they cannot replace the probe's
   * result or exception.
   */
  private void closeClient(Client client) {
    if (client == null) {
      return;
    }

    try {
      client.close();
    } catch(Throwable t) {
        if (LifecycleUtils.isDebugEnabled()) {
        LifecycleUtils.debug("WLSRuntimePlugin.isReady problem closing client", t);          
      }
    }
  }


  
  private String getReadyAppUrl(String managedServerName, String address, Integer port) {
    int idx = address.indexOf("/");
    if (idx != -1) {
        address = address.substring(idx + 1);
    }
    String url = ("http://" + address + ":" + port + "/weblogic/ready");
    return url;
  }


  /**
   * Reads the domain configuration of the server this code runs in, using the kernel identity.
   */
  private DomainMBean getLocalDomain() {
    return ManagementService.getRuntimeAccess(kernelId).getDomain();
  }
}
