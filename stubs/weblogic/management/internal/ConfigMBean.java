/* Stand-in for WebLogic Server's configuration MBeans (host, not part of this project): serves a bean of the
   configuration tree, for reading and (in an edit tree) editing. */
package weblogic.management.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * The MBean of a configuration bean. Attribute X is typed by getX()/isX() of the configuration interface named after
 * the bean's kind, where there is one, else it is the text; child beans and references (by name) are ObjectNames;
 * Parent is the parent bean; lists of targets (Targets, AvailableTargets, DefaultTargets) are kept as comma-separated
 * names, as config.xml holds them (target, available-target, default-target). Operations by WebLogic's naming:
 * lookupX(name), createX(name) (createXFromTemplate(name, template)), destroyX(bean), addX(target), removeX(target),
 * and findEffectiveTargets() of a resource group: its own targets, else its partition's default targets. Only an edit
 * tree can be changed.
 */
final class ConfigMBean extends ServedMBean {

    /** Child beans that a bean created here always has, named like it. */
    private static final Map<String, String> CREATED_WITH = Map.of("JDBCSystemResource", "JDBCResource",
            "JDBCResource", "JDBCDriverParams", "JDBCDriverParams", "Properties");
    /** Kinds of bean that are targets. */
    private static final Set<String> TARGETS = Set.of("Server", "Cluster", "VirtualTarget", "VirtualHost");
    private static final Pattern OPERATION = Pattern.compile("(lookup|create|destroy|add|remove)(\\w+?)(FromTemplate)?");

    private final ServedMBeanServer served;
    private final ObjectName name;

    ConfigMBean(ServedMBeanServer served, ObjectName name) {
        this.served = served;
        this.name = name;
    }

    private ConfigBean bean() throws MBeanException {
        ConfigBean bean = served.find(name);
        if (bean == null) {
            throw new MBeanException(new InstanceNotFoundException(name.toString()), "No " + name
                    + (served.isEdit() && served.root() == null ? ": no edit started" : ""));
        }
        return bean;
    }

    private static Class<?> type(ConfigBean bean) {
        try {
            return Class.forName("weblogic.management.configuration." + bean.kind + "MBean");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Method getter(ConfigBean bean, String attribute) {
        Class<?> type = type(bean);
        for (Method m : type == null ? new Method[0] : type.getMethods()) {
            if (m.getParameterCount() == 0 && (m.getName().equals("get" + attribute) || m.getName().equals("is" + attribute))) {
                return m;
            }
        }
        return null;
    }

    /**
     * The text of a property. config.xml's case may differ (partition-id is PartitionId, not PartitionID), and it holds
     * a list under the singular (target, host-name: Targets, HostNames).
     */
    private static String text(ConfigBean bean, String property) {
        for (String key : List.of(property, property.replaceFirst("s$", ""))) {
            for (Map.Entry<String, String> entry : bean.attributes.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(key)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    private static ConfigBean child(ConfigBean bean, String kind, String childName) {
        for (ConfigBean child : bean.children) {
            if (child.kind.equals(kind) && childName.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    private ObjectName[] targets(ConfigBean bean, String names) {
        List<ObjectName> targets = new ArrayList<>();
        for (String target : names == null ? new String[0] : names.split("\\s*,\\s*")) {
            for (ConfigBean candidate : bean.root().children) {
                if (TARGETS.contains(candidate.kind) && target.equals(candidate.getName())) {
                    targets.add(served.nameOf(candidate));
                }
            }
        }
        return targets.toArray(new ObjectName[0]);
    }

    private Object value(ConfigBean bean, String attribute) throws Exception {
        if (attribute.equals("Parent")) {
            return bean.parent == null ? null : served.nameOf(bean.parent);
        } else if (attribute.endsWith("Targets")) {
            return targets(bean, text(bean, attribute));
        } else if (bean.kind.equals("Cluster") && attribute.equals("Servers")) {
            List<ObjectName> servers = new ArrayList<>();
            for (ConfigBean server : bean.root().children("Server")) {
                if (bean.getName().equals(server.attributes.get("Cluster"))) {
                    servers.add(served.nameOf(server));
                }
            }
            return servers.toArray(new ObjectName[0]);
        }
        Method getter = getter(bean, attribute);
        Class<?> type = getter == null ? String.class : getter.getReturnType();
        String text = text(bean, attribute);
        if (!ServedMBeanServer.isMBeanType(type) && !(type.isArray() && ServedMBeanServer.isMBeanType(type.getComponentType()))
                && text != null) {
            return ConfigBean.convert(text, type);
        } else if (getter != null) {
            return served.toWire(getter.invoke(bean.as(getter.getDeclaringClass())), name);
        }
        List<ConfigBean> children = bean.children(attribute);
        if (children.size() == 1 && children.get(0).kind.equals(attribute)) {
            return served.nameOf(children.get(0));
        } else if (!children.isEmpty()) {
            return children.stream().map(served::nameOf).toArray(ObjectName[]::new);
        }
        // In this stub, an attribute that the bean neither has nor declares reads as null.
        // WebLogic's MBean server throws AttributeNotFoundException for it.
        return attribute.equals("Type") ? bean.kind : null;
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        ConfigBean bean = bean();
        try {
            synchronized (bean) {
                return value(bean, attribute);
            }
        } catch (InvocationTargetException e) {
            throw new MBeanException((Exception) e.getCause(), attribute + " of " + name);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ReflectionException(e, attribute + " of " + name);
        }
    }

    private ConfigBean editable() throws MBeanException {
        if (!served.isEdit()) {
            throw new IllegalStateException(name + " is not in an edit tree: startEdit of a ConfigurationManager first");
        }
        return bean();
    }

    @Override
    public void setAttribute(Attribute attribute) throws MBeanException {
        ConfigBean bean = editable();
        // In this stub, any attribute name is accepted and stored as text, and a name that differs
        // only in case takes the existing key. WebLogic's configuration MBeans reject an attribute
        // that the bean's type does not declare.
        String property = attribute.getName().endsWith("Targets") ? attribute.getName().replaceFirst("s$", "") : attribute.getName();
        Object value = attribute.getValue();
        String text = value instanceof ObjectName target ? nameKey(target) : value == null ? null : String.valueOf(value);
        if (value instanceof ObjectName[] targets) {
            List<String> names = new ArrayList<>();
            for (ObjectName target : targets) {
                names.add(nameKey(target));
            }
            text = String.join(",", names);
        }
        synchronized (bean) {
            for (String key : bean.attributes.keySet()) {
                property = key.equalsIgnoreCase(property) ? key : property;
            }
            if (text == null) {
                bean.attributes.remove(property);
            } else {
                bean.attributes.put(property, text);
            }
        }
    }

    /** The Name key of an MBean's name, unquoted. */
    private static String nameKey(ObjectName name) {
        return ServedMBeanServer.unquote(name.getKeyProperty("Name"));
    }

    @Override
    public Object invoke(String operation, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        ConfigBean bean = bean();
        Object[] args = params == null ? new Object[0] : params;
        Matcher m = OPERATION.matcher(operation);
        synchronized (bean) {
            if (operation.equals("findEffectiveTargets")) {
                String own = text(bean, "Target");
                boolean useDefault = !"false".equalsIgnoreCase(text(bean, "UseDefaultTarget"));
                return targets(bean, (own == null || own.isEmpty()) && useDefault && bean.parent != null
                        ? text(bean.parent, "DefaultTarget") : own);
            } else if (!m.matches() || args.length == 0 || args[0] == null) {
                throw new ReflectionException(new NoSuchMethodException(operation + " of " + name));
            }
            String kind = m.group(2);
            if (!m.group(1).equals("lookup")) {
                editable();
            }
            String key = args[0] instanceof ObjectName target ? nameKey(target) : String.valueOf(args[0]);
            switch (m.group(1)) {
                case "lookup":
                    ConfigBean found = child(bean, kind, key);
                    if (kind.equals("Target")) {
                        ObjectName[] targets = targets(bean, key);
                        return targets.length == 0 ? null : targets[0];
                    }
                    return found == null ? null : served.nameOf(found);
                case "create":
                    if (child(bean, kind, key) != null) {
                        throw new IllegalArgumentException(kind + " " + key + " already exists");
                    }
                    ConfigBean template = args.length > 1 && args[1] instanceof ObjectName t ? served.find(t) : null;
                    ConfigBean created = create(kind, key, template);
                    bean.addChild(created);
                    return served.nameOf(created);
                case "destroy":
                    ConfigBean destroyed = args[0] instanceof ObjectName target ? served.find(target) : null;
                    if (destroyed == null || destroyed.parent != bean) {
                        throw new IllegalArgumentException("No " + kind + " " + key + " in " + name);
                    }
                    bean.children.remove(destroyed);
                    destroyed.parent = null;
                    served.unregister((ObjectName) args[0]);
                    return null;
                default:
                    List<String> list = new ArrayList<>();
                    String names = text(bean, kind);
                    for (String n : names == null || names.isEmpty() ? new String[0] : names.split("\\s*,\\s*")) {
                        list.add(n);
                    }
                    list.remove(key);
                    if (m.group(1).equals("add")) {
                        list.add(key);
                    }
                    bean.attributes.put(kind, String.join(",", list));
                    return null;
            }
        }
    }

    /** A new bean of {@code kind} (a copy of {@code template}'s content, if given) with the children it always has. */
    private static ConfigBean create(String kind, String beanName, ConfigBean template) {
        ConfigBean created = new ConfigBean(kind, null);
        if (template != null) {
            synchronized (template) {
                created.attributes.putAll(template.attributes);
                template.children.forEach(child -> created.addChild(create(child.kind, child.getName(), child)));
            }
        }
        created.attributes.put("Name", beanName);
        if (kind.equals("Partition")) {
            created.attributes.put("PartitionID", UUID.randomUUID().toString());
        }
        if (CREATED_WITH.containsKey(kind) && created.children(CREATED_WITH.get(kind)).isEmpty()) {
            created.addChild(create(CREATED_WITH.get(kind), beanName, null));
        }
        return created;
    }

    /** Lists the attributes: those of the bean's interface, its properties and its kinds of children. */
    @Override
    public MBeanInfo getMBeanInfo() {
        Set<String> attributes = new LinkedHashSet<>(List.of("Name", "Type", "Parent"));
        ConfigBean bean;
        try {
            bean = bean();
        } catch (MBeanException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        Class<?> type = type(bean);
        for (Method m : type == null ? new Method[0] : type.getMethods()) {
            String n = m.getName().replaceFirst("^(get|is)", "");
            if (m.getParameterCount() == 0 && !n.equals(m.getName()) && !Set.of("ObjectName", "Descriptor", "ParentBean").contains(n)) {
                attributes.add(n);
            }
        }
        synchronized (bean) {
            bean.attributes.keySet().forEach(key -> attributes.add(key.endsWith("Target") || attributes.contains(key + "s") ? key + "s" : key));
            for (ConfigBean child : bean.children) {
                if (!attributes.contains(child.kind + "s") && !attributes.contains(child.kind + "es")) {
                    attributes.add(child.kind);
                }
            }
        }
        // In this stub, every attribute is listed as type java.lang.Object and as both readable
        // and writable. WebLogic's MBeanInfo gives each attribute its declared type and marks
        // read-only attributes as not writable.
        return new MBeanInfo(ConfigBean.class.getName(), name.toString(), attributes.stream()
                .map(a -> new MBeanAttributeInfo(a, Object.class.getName(), a, true, true, false))
                .toArray(MBeanAttributeInfo[]::new), null, null, null);
    }
}
