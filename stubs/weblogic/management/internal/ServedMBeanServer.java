/* Stand-in for one of WebLogic Server's MBean servers (host, not part of this project): an MBean server served over
   JMX under a JNDI name, holding runtime objects and the beans of a configuration tree as MBeans. */
package weblogic.management.internal;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * An MBean server under a JNDI name (weblogic.management.mbeanservers.edit, .domainruntime, .runtime, or an edit
 * session's), served by a JDK RMI connector server bound in the server's RMI registry. Values cross it as WebLogic's
 * do: runtime objects (plain Java objects implementing weblogic.management interfaces) and configuration beans travel
 * as ObjectNames, registered as MBeans when first handed out, and ObjectNames that come in are resolved back to them.
 * Runtime objects are named {@code com.bea:Name=<name>,Type=<interface without MBean>} plus the keys of the MBean that
 * handed them out (its own Type=Name, unless it is a service or the DomainRuntime); configuration beans
 * {@code com.bea:Name=<name>,Type=<kind>} plus Kind=Name of their ancestors below the domain.
 */
public final class ServedMBeanServer {

    static final String THROWABLE = "javax.management.openmbean.CompositeType.THROWABLE";

    private final MBeanServer server = MBeanServerFactory.newMBeanServer();
    private final Supplier<ConfigBean> configuration;
    private final boolean edit;
    private final Map<Object, ObjectName> names = Collections.synchronizedMap(new IdentityHashMap<>());
    private final Map<ObjectName, Object> objects = new ConcurrentHashMap<>();
    private final Map<ObjectName, ConfigBean> beans = new ConcurrentHashMap<>();
    private final JMXConnectorServer connector;

    /**
     * An MBean server showing {@code configuration} (an edit tree, changeable, if {@code edit}; none while the supplier
     * gives null), served as {@code jndiName} in the RMI registry on localhost:port (if port > 0).
     */
    ServedMBeanServer(String jndiName, int port, Supplier<ConfigBean> configuration, boolean edit) throws IOException {
        this.configuration = configuration;
        this.edit = edit;
        connector = port <= 0 ? null : JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/" + jndiName),
                Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, ManagementServers.LOOPBACK), server);
        if (connector != null) {
            connector.start();
        }
    }

    /** The MBean server itself, e.g. to register an MBean of one's own in it. */
    public MBeanServer getMBeanServer() {
        return server;
    }

    /** Serves {@code object} (implementing weblogic.management interfaces) generically as the MBean {@code name}. */
    public synchronized ObjectName register(Object object, ObjectName name) {
        try {
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
                names.remove(objects.get(name));
            }
            server.registerMBean(new ObjectMBean(this, object, name), name);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot register " + name, e);
        }
        names.put(object, name);
        objects.put(name, object);
        return name;
    }

    void close() throws IOException {
        if (connector != null) {
            connector.stop();
        }
    }

    /** The root of the configuration tree this server shows, or null. */
    ConfigBean root() {
        return configuration.get();
    }

    /** True if this server's configuration tree is an edit tree. */
    boolean isEdit() {
        return edit;
    }

    /** What {@code value}, handed out by the MBean {@code from}, becomes on the wire. */
    Object toWire(Object value, ObjectName from) {
        ConfigBean bean = configBean(value);
        if (bean != null) {
            return nameOf(bean);
        } else if (value instanceof Throwable t) {
            return throwable(t);
        } else if (value instanceof Object[] array && isMBeanType(array.getClass().getComponentType())) {
            ObjectName[] wire = new ObjectName[array.length];
            for (int i = 0; i < array.length; i++) {
                wire[i] = (ObjectName) toWire(array[i], from);
            }
            return wire;
        } else if (value != null && isMBeanObject(value.getClass())) {
            ObjectName name = names.get(value);
            return name != null ? name : register(value, childName(value, from));
        }
        return value;
    }

    /** What {@code value} from the wire is as a {@code type}: ObjectNames become the objects and beans they name. */
    Object fromWire(Object value, Class<?> type) {
        if (value instanceof ObjectName name && isMBeanType(type)) {
            Object object = objects.get(name);
            ConfigBean bean = object == null ? find(name) : null;
            if (object == null && bean == null) {
                throw new IllegalArgumentException("No MBean " + name);
            }
            return object != null ? object : bean.as(type);
        } else if (value instanceof ObjectName[] names && type.isArray() && isMBeanType(type.getComponentType())) {
            Object array = Array.newInstance(type.getComponentType(), names.length);
            for (int i = 0; i < names.length; i++) {
                Array.set(array, i, fromWire(names[i], type.getComponentType()));
            }
            return array;
        } else if (value instanceof Number n && (type == int.class || type == Integer.class)) {
            return n.intValue();
        } else if (value instanceof Number n && (type == long.class || type == Long.class)) {
            return n.longValue();
        }
        return value;
    }

    static boolean isMBeanType(Class<?> type) {
        return type.isInterface() && type.getName().startsWith("weblogic.management.");
    }

    private static boolean isMBeanObject(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (isMBeanType(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The configuration bean behind {@code value} (a bean or its proxy), or null. */
    static ConfigBean configBean(Object value) {
        if (value instanceof ConfigBean bean) {
            return bean;
        }
        return value != null && Proxy.isProxyClass(value.getClass())
                && Proxy.getInvocationHandler(value) instanceof ConfigBean bean ? bean : null;
    }

    /** The name of a runtime object handed out by {@code from}: Name, Type, and from's keys. */
    private static ObjectName childName(Object value, ObjectName from) {
        String type = null;
        for (Class<?> c = value.getClass(); c != null && type == null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (type == null && isMBeanType(i)) {
                    type = i.getSimpleName().replaceFirst("MBean$", "");
                }
            }
        }
        StringBuilder name = new StringBuilder("com.bea:Name=").append(quote(((weblogic.management.runtime.RuntimeMBean) value).getName()))
                .append(",Type=").append(type);
        String fromType = from == null ? null : from.getKeyProperty("Type");
        if (fromType != null && !fromType.contains(".") && !fromType.equals("DomainRuntime")) {
            from.getKeyPropertyList().forEach((key, keyValue) -> {
                if (!key.equals("Name") && !key.equals("Type")) {
                    name.append(',').append(key).append('=').append(keyValue);
                }
            });
            name.append(',').append(fromType).append('=').append(from.getKeyProperty("Name"));
        }
        try {
            return new ObjectName(name.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(name.toString(), e);
        }
    }

    /** The name of a configuration bean, registered as an MBean if it is not yet. */
    ObjectName nameOf(ConfigBean bean) {
        StringBuilder name = new StringBuilder("com.bea:Name=").append(quote(nameKey(bean))).append(",Type=").append(bean.kind);
        for (ConfigBean b = bean.parent; b != null && b.parent != null; b = b.parent) {
            name.append(',').append(b.kind).append('=').append(quote(nameKey(b)));
        }
        try {
            ObjectName objectName = new ObjectName(name.toString());
            beans.put(objectName, bean);
            if (!server.isRegistered(objectName)) {
                server.registerMBean(new ConfigMBean(this, objectName), objectName);
            }
            return objectName;
        } catch (InstanceAlreadyExistsException e) {
            return nameOf(bean);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot register " + name, e);
        }
    }

    private static String nameKey(ConfigBean bean) {
        return bean.getName() == null ? bean.kind : bean.getName();
    }

    private static String quote(String value) {
        return value.matches("[\\w.\\-]+") ? value : ObjectName.quote(value);
    }

    /** The bean of this server's configuration tree named {@code name}, or null. */
    ConfigBean find(ObjectName name) {
        if (root() == null) {
            return null;
        }
        ConfigBean bean = beans.get(name);
        if (bean != null && bean.root() == root() && nameMatches(bean, name)) {
            return bean;
        }
        List<ConfigBean> level = List.of(root());
        while (!level.isEmpty()) {
            List<ConfigBean> next = new ArrayList<>();
            for (ConfigBean b : level) {
                if (nameMatches(b, name)) {
                    beans.put(name, b);
                    return b;
                }
                synchronized (b) {
                    next.addAll(b.children);
                }
            }
            level = next;
        }
        return null;
    }

    private static boolean nameMatches(ConfigBean bean, ObjectName name) {
        if (!bean.kind.equals(name.getKeyProperty("Type")) || !nameKey(bean).equals(unquote(name.getKeyProperty("Name")))) {
            return false;
        }
        int keys = 2;
        for (ConfigBean b = bean.parent; b != null && b.parent != null; b = b.parent, keys++) {
            if (!nameKey(b).equals(unquote(name.getKeyProperty(b.kind)))) {
                return false;
            }
        }
        return keys == name.getKeyPropertyList().size();
    }

    static String unquote(String value) {
        return value != null && value.startsWith("\"") ? ObjectName.unquote(value) : value;
    }

    /** A failure as WebLogic's MBeans give it: open data of type THROWABLE with its Message. */
    static CompositeData throwable(Throwable t) {
        try {
            CompositeType type = new CompositeType(THROWABLE, "A throwable", new String[] {"Class", "Message"},
                    new String[] {"Class", "Message"}, new OpenType<?>[] {SimpleType.STRING, SimpleType.STRING});
            return new CompositeDataSupport(type, new String[] {"Class", "Message"},
                    new Object[] {t.getClass().getName(), t.getMessage() != null ? t.getMessage() : t.toString()});
        } catch (OpenDataException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Unregisters the MBean {@code name}, if registered. */
    void unregister(ObjectName name) {
        try {
            server.unregisterMBean(name);
        } catch (InstanceNotFoundException | javax.management.MBeanRegistrationException e) {
            // not registered
        }
        Object object = objects.remove(name);
        if (object != null) {
            names.remove(object);
        }
    }
}
