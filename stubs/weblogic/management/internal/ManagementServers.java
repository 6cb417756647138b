/* Stand-in for WebLogic Server's JMX services (host, not part of this project): the edit, domain runtime and runtime
   MBean servers of the administration server, served over JMX on its listen port on this machine. */
package weblogic.management.internal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean;
import weblogic.management.mbeanservers.edit.ConfigurationManagerMBean;
import weblogic.management.mbeanservers.edit.EditServiceMBean;
import weblogic.management.mbeanservers.runtime.RuntimeServiceMBean;
import weblogic.management.runtime.DomainRuntimeMBean;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

/**
 * The administration server's MBean servers: {@link #EDIT} (EditService with the domain's ConfigurationManager),
 * {@link #DOMAIN_RUNTIME} (DomainRuntimeService: domain configuration, DomainRuntime, server runtimes) and
 * {@link #RUNTIME} (RuntimeService), plus one per named edit session. If the admin server has a listen port in
 * config.xml, an RMI registry on localhost at that port holds a JDK RMI connector server for each (no
 * authentication), which {@code weblogic.management.remote.t3.ClientProvider} reaches as
 * {@code service:jmx:t3://localhost:PORT/jndi/NAME}. An activation over JMX calls the server's activation.
 * <p>
 * To serve an MBean of one's own: {@code get(EDIT).getMBeanServer().registerMBean(mbean, objectName)}; to serve a
 * runtime object generically: {@code get(NAME).register(object, objectName)}.
 */
public final class ManagementServers {

    public static final String EDIT = "weblogic.management.mbeanservers.edit";
    public static final String DOMAIN_RUNTIME = "weblogic.management.mbeanservers.domainruntime";
    public static final String RUNTIME = "weblogic.management.mbeanservers.runtime";

    /** Server sockets on the loopback interface only. */
    static final RMIServerSocketFactory LOOPBACK = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

    /** The server's activation of an edited configuration (Server.activate). */
    public interface Activation {
        void activate(DomainConfig edited) throws Exception;
    }

    private final int port;
    private final Registry registry;
    private final DomainConfig config;
    private final Activation activation;
    private final Map<String, ServedMBeanServer> servers = new ConcurrentHashMap<>();
    private final DomainRuntime domainRuntime;
    /** Counts the activations, so that an edit knows whether it must be resolved. */
    private volatile int activations;

    public ManagementServers(DomainConfig config, ServerRuntime runtime, ManagedServers managedServers, Activation activation)
            throws IOException, JMException {
        this.config = config;
        this.activation = activation;
        ServerMBean admin = config.getDomain().lookupServer(config.getAdminServerName());
        port = admin == null ? 0 : admin.getListenPort();
        if (port > 0 && System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "localhost");
        }
        registry = port > 0 ? LocateRegistry.createRegistry(port, null, LOOPBACK) : null;
        runtime.setListenPort(port);
        domainRuntime = new DomainRuntime(this, runtime, managedServers);
        DomainMBean domain = config.getDomain();
        DomainRuntimeServiceMBean domainRuntimeService = new DomainRuntimeServiceMBean() {
            @Override
            public DomainMBean getDomainConfiguration() {
                return domain;
            }

            @Override
            public DomainRuntimeMBean getDomainRuntime() {
                return domainRuntime;
            }

            @Override
            public ServerRuntimeMBean[] getServerRuntimes() {
                List<ServerRuntimeMBean> running = new ArrayList<>(List.of(runtime));
                running.addAll(List.of(managedServers.getServerRuntimes()));
                return running.toArray(new ServerRuntimeMBean[0]);
            }

            @Override
            public ServerRuntimeMBean lookupServerRuntime(String name) {
                return runtime.getName().equals(name) ? runtime : managedServers.lookupServerRuntime(name);
            }

            @Override
            public PartitionRuntimeMBean[] findPartitionRuntimes(String name) {
                return List.of(getServerRuntimes()).stream().map(server -> server.lookupPartitionRuntime(name))
                        .filter(partition -> partition != null).toArray(PartitionRuntimeMBean[]::new);
            }
        };
        RuntimeServiceMBean runtimeService = () -> domain;
        serve(DOMAIN_RUNTIME, this::root, false).register(domainRuntimeService, new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME));
        serve(RUNTIME, this::root, false).register(runtimeService, new ObjectName(RuntimeServiceMBean.OBJECT_NAME));
        serveEdit(EDIT, new ConfigurationManager(this));
    }

    /** The MBean server of this JNDI name (EDIT, DOMAIN_RUNTIME, RUNTIME or an edit session's), or null. */
    public ServedMBeanServer get(String jndiName) {
        return servers.get(jndiName);
    }

    /** The MBean server of the edit service, e.g. to register an MBean of one's own beside WebLogic's. */
    public MBeanServer getEditMBeanServer() {
        return get(EDIT).getMBeanServer();
    }

    /** The running configuration's root bean. */
    ConfigBean root() {
        return config.root();
    }

    DomainConfig running() {
        return config;
    }

    int activations() {
        return activations;
    }

    /** Activates an edited copy of the running configuration through the server's activation. */
    void activate(DomainConfig edited) throws Exception {
        activation.activate(edited);
        activations++;
    }

    private ServedMBeanServer serve(String jndiName, Supplier<ConfigBean> configuration, boolean edit) throws IOException {
        ServedMBeanServer server = new ServedMBeanServer(jndiName, port, configuration, edit);
        servers.put(jndiName, server);
        return server;
    }

    /** Serves an edit MBean server under {@code jndiName}: its EditService with {@code manager} and its edit tree, if open. */
    void serveEdit(String jndiName, ConfigurationManager manager) throws IOException {
        ServedMBeanServer server = serve(jndiName, manager::tree, true);
        try {
            server.register(manager, new ObjectName(ConfigurationManagerMBean.OBJECT_NAME));
            server.register((EditServiceMBean) () -> manager, new ObjectName(EditServiceMBean.OBJECT_NAME));
        } catch (javax.management.MalformedObjectNameException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops serving the MBean server of {@code jndiName}. */
    void close(String jndiName) throws IOException {
        ServedMBeanServer server = servers.remove(jndiName);
        if (server != null) {
            server.close();
        }
    }

    /** Stops serving: the connector servers, then the registry. */
    public void close() {
        for (String jndiName : List.copyOf(servers.keySet())) {
            try {
                close(jndiName);
            } catch (IOException e) {
                System.out.println("<JMX> " + jndiName + " did not stop: " + e.getMessage());
            }
        }
        try {
            if (registry != null) {
                UnicastRemoteObject.unexportObject(registry, true);
            }
        } catch (NoSuchObjectException e) {
            // not exported any more
        }
    }
}
