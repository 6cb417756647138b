/* Stand-in for WebLogic Server's configuration bean implementation (host, not part of this project): one generic
   node of the domain configuration tree, seen through the weblogic.management.configuration interfaces. */
package weblogic.management.internal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weblogic.descriptor.Descriptor;

/**
 * A configuration bean: its kind (the property it is held under, e.g. "FileOpen", "Trigger"), its attributes (text by
 * property name), its child beans and its parent. Callers see it through a proxy of the configuration interfaces:
 * {@code getX()} gives attribute X converted to the return type, child bean X, the children of kind X (for an array of
 * beans), or the bean named by attribute X (a reference such as ResourceManagerRef); {@code isX()} a boolean attribute;
 * {@code lookupX(name)} the child of kind X with that name. A bean's type ({@code getType()}) is its kind unless set
 * otherwise.
 */
public final class ConfigBean implements InvocationHandler {

    private static final String CONFIGURATION_PACKAGE = "weblogic.management.configuration.";

    final String kind;
    ConfigBean parent;
    final Map<String, String> attributes = new LinkedHashMap<>();
    final List<ConfigBean> children = new ArrayList<>();
    private final Descriptor descriptor;
    private Object proxy;

    /** A root bean with its descriptor, or a child bean (descriptor null: it uses its root's). */
    public ConfigBean(String kind, Descriptor descriptor) {
        this.kind = kind;
        this.descriptor = descriptor;
    }

    public String getName() {
        return attributes.get("Name");
    }

    public Descriptor getDescriptor() {
        return parent == null ? descriptor : parent.getDescriptor();
    }

    public void addChild(ConfigBean child) {
        child.parent = this;
        children.add(child);
    }

    /** The children of kind {@code property} (or of its singular, for a plural property such as "Triggers"). */
    public List<ConfigBean> children(String property) {
        List<ConfigBean> found = new ArrayList<>();
        for (ConfigBean child : children) {
            if (property.equals(child.kind) || property.equals(child.kind + "s") || property.equals(child.kind + "es")) {
                found.add(child);
            }
        }
        return found;
    }

    /** The bean of this kind and name in the tree below this one (breadth first), or null. */
    public ConfigBean find(String beanKind, String name) {
        List<ConfigBean> level = List.of(this);
        while (!level.isEmpty()) {
            List<ConfigBean> next = new ArrayList<>();
            for (ConfigBean bean : level) {
                if (bean.kind.equals(beanKind) && name.equals(bean.getName())) {
                    return bean;
                }
                next.addAll(bean.children);
            }
            level = next;
        }
        return null;
    }

    /** This bean as {@code type} (also implementing the configuration interface named after its kind, if any). */
    public synchronized <T> T as(Class<T> type) {
        if (proxy == null || !type.isInstance(proxy)) {
            Set<Class<?>> interfaces = new LinkedHashSet<>();
            if (proxy != null) {
                interfaces.addAll(Arrays.asList(proxy.getClass().getInterfaces()));
            }
            interfaces.add(type);
            try {
                Class<?> own = Class.forName(CONFIGURATION_PACKAGE + kind + "MBean", false, type.getClassLoader());
                if (own.isInterface()) {
                    interfaces.add(own);
                }
            } catch (ClassNotFoundException e) {
                // no interface of its own: the requested one will do
            }
            proxy = Proxy.newProxyInstance(type.getClassLoader(), interfaces.toArray(new Class<?>[0]), this);
        }
        return type.cast(proxy);
    }

    ConfigBean root() {
        return parent == null ? this : parent.root();
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        Class<?> type = method.getReturnType();
        int arity = args == null ? 0 : args.length;
        if (name.equals("equals") && arity == 1) {
            return self == args[0];
        } else if (name.equals("hashCode") && arity == 0) {
            return System.identityHashCode(this);
        } else if (name.equals("toString") && arity == 0) {
            return kind + "[" + getName() + "]";
        } else if (name.equals("getDescriptor") && arity == 0) {
            return getDescriptor();
        } else if ((name.equals("getParentBean") || name.equals("getParent")) && arity == 0) {
            return parent == null ? null : parent.as(type);
        } else if (name.startsWith("get") && arity == 0) {
            return get(name.substring(3), type);
        } else if (name.startsWith("is") && arity == 0) {
            return get(name.substring(2), type);
        } else if (name.startsWith("lookup") && arity == 1) {
            synchronized (this) {
                for (ConfigBean child : children(name.substring(6))) {
                    if (String.valueOf(args[0]).equals(child.getName())) {
                        return child.as(type);
                    }
                }
            }
            return null;
        }
        // Any other call on the proxy, such as a setter or createX, throws
        // UnsupportedOperationException here. WebLogic's configuration beans support setters and
        // create methods.
        throw new UnsupportedOperationException(kind + " has no " + name);
    }

    private synchronized Object get(String property, Class<?> type) {
        if (type.isArray() && type.getComponentType().isInterface()) {
            List<ConfigBean> found = children(property);
            Object array = java.lang.reflect.Array.newInstance(type.getComponentType(), found.size());
            for (int i = 0; i < found.size(); i++) {
                java.lang.reflect.Array.set(array, i, found.get(i).as(type.getComponentType()));
            }
            return array;
        }
        String text = attributes.get(property);
        if (type.isInterface()) {
            for (ConfigBean child : children) {
                if (child.kind.equals(property)) {
                    return child.as(type);
                }
            }
            ConfigBean referenced = text == null ? null
                    : root().find(type.getSimpleName().replaceFirst("MBean$", ""), text.trim());
            return referenced == null ? null : referenced.as(type);
        }
        if (text == null && property.equals("Type")) {
            text = kind;
        }
        return convert(text, type);
    }

    static Object convert(String text, Class<?> type) {
        String value = text == null ? null : text.trim();
        if (type == String.class) {
            return value;
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(value);
        } else if (type == long.class || type == Long.class) {
            // A missing or blank number reads as 0, and a missing boolean as false. WebLogic
            // instead gives the attribute's declared default; ListenPort, for one, defaults to
            // 7001.
            return value == null || value.isEmpty() ? 0L : Long.parseLong(value);
        } else if (type == int.class || type == Integer.class) {
            return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
        } else if (type == String[].class) {
            return value == null || value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
        } else if (type.isPrimitive() && type != void.class) {
            throw new UnsupportedOperationException("No conversion to " + type);
        }
        return null;
    }
}
