/* Stand-in for WebLogic Server's weblogic.management.jmx.MBeanServerInvocationHandler (host API, not part of this project): typed proxies for WebLogic MBeans over a JMX connection. */
package weblogic.management.jmx;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.openmbean.CompositeData;

/**
 * Proxies a WebLogic MBean reached over an {@link MBeanServerConnection}. getX() and isX() read attribute X,
 * setX(v) writes it, any other method invokes the operation of that name. MBean references travel as
 * ObjectNames (an MBean-typed parameter has the signature javax.management.ObjectName) and come back as
 * proxies implementing the interface named by their "Type" key, so instanceof checks work on them.
 * getObjectName(), equals, hashCode and toString are answered locally.
 */
public class MBeanServerInvocationHandler implements InvocationHandler {

    private static final String[] PACKAGES = {"weblogic.management.configuration.", "weblogic.management.runtime."};

    private final MBeanServerConnection connection;
    private final ObjectName objectName;

    private MBeanServerInvocationHandler(MBeanServerConnection connection, ObjectName objectName) {
        this.connection = connection;
        this.objectName = objectName;
    }

    /**
     * A proxy for the registered MBean objectName, implementing the interface its "Type" key names.
     * Throws IllegalArgumentException (with an InstanceNotFoundException as cause if it is not registered).
     */
    public static Object newProxyInstance(MBeanServerConnection connection, ObjectName objectName) {
        Class<?> type = interfaceOf(objectName);
        if (type == null) {
            throw new IllegalArgumentException("No MBean interface known for " + objectName);
        }
        try {
            if (!connection.isRegistered(objectName)) {
                throw new IllegalArgumentException("Not registered: " + objectName,
                        new InstanceNotFoundException(objectName.toString()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot reach " + objectName, e);
        }
        return proxy(connection, objectName, type);
    }

    /** The interface named by the "Type" key: a class name, or a configuration or runtime MBean's short type. */
    private static Class<?> interfaceOf(ObjectName name) {
        String type = name.getKeyProperty("Type");
        if (type == null) {
            return null;
        }
        String[] candidates = type.indexOf('.') >= 0 ? new String[] {type}
                : new String[] {PACKAGES[0] + type + "MBean", PACKAGES[1] + type + "MBean"};
        for (String candidate : candidates) {
            try {
                Class<?> c = Class.forName(candidate, false, MBeanServerInvocationHandler.class.getClassLoader());
                if (c.isInterface()) {
                    return c;
                }
            } catch (ClassNotFoundException e) {
                // try the next candidate
            }
        }
        return null;
    }

    private static Object proxy(MBeanServerConnection connection, ObjectName name, Class<?> declared) {
        Class<?> type = interfaceOf(name);
        if (type == null || !declared.isAssignableFrom(type)) {
            type = declared;
        }
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                new MBeanServerInvocationHandler(connection, name));
    }

    private static boolean isMBeanType(Class<?> c) {
        return c.isInterface() && c.getName().startsWith("weblogic.management.");
    }

    private static ObjectName nameOf(Object value) {
        if (value != null && Proxy.isProxyClass(value.getClass())
                && Proxy.getInvocationHandler(value) instanceof MBeanServerInvocationHandler h) {
            return h.objectName;
        }
        return null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int n = args == null ? 0 : args.length;
        if (method.getDeclaringClass() == Object.class) {
            switch (name) {
                case "equals":
                    return objectName.equals(nameOf(args[0]));
                case "hashCode":
                    return objectName.hashCode();
                default:
                    return objectName.toString();
            }
        }
        if (n == 0 && name.equals("getObjectName")) {
            return objectName;
        }
        Class<?> returns = method.getReturnType();
        try {
            Object result;
            if (n == 0 && returns != void.class && name.length() > 3 && name.startsWith("get")) {
                result = connection.getAttribute(objectName, name.substring(3));
            } else if (n == 0 && (returns == boolean.class || returns == Boolean.class)
                    && name.length() > 2 && name.startsWith("is")) {
                result = connection.getAttribute(objectName, name.substring(2));
            } else if (n == 1 && returns == void.class && name.length() > 3 && name.startsWith("set")) {
                connection.setAttribute(objectName, new Attribute(name.substring(3), toWire(args[0])));
                return null;
            } else {
                Class<?>[] params = method.getParameterTypes();
                Object[] wireArgs = new Object[n];
                String[] signature = new String[n];
                for (int i = 0; i < n; i++) {
                    wireArgs[i] = toWire(args[i]);
                    signature[i] = signatureOf(params[i]);
                }
                result = connection.invoke(objectName, name, wireArgs, signature);
            }
            return fromWire(result, returns);
        } catch (MBeanException e) {
            throw e.getTargetException() != null ? e.getTargetException() : e;
        } catch (RuntimeMBeanException e) {
            throw e.getTargetException() != null ? e.getTargetException() : e;
        } catch (RuntimeErrorException e) {
            throw e.getTargetError() != null ? e.getTargetError() : e;
        }
    }

    private static String signatureOf(Class<?> param) {
        if (isMBeanType(param)) {
            return ObjectName.class.getName();
        }
        if (param.isArray() && isMBeanType(param.getComponentType())) {
            return ObjectName[].class.getName();
        }
        return param.getName();
    }

    /** Proxies (and arrays of them) become ObjectNames; anything else is sent as it is. */
    private static Object toWire(Object value) {
        ObjectName name = nameOf(value);
        if (name != null) {
            return name;
        }
        if (value instanceof Object[] array && isMBeanType(array.getClass().getComponentType())) {
            ObjectName[] names = new ObjectName[array.length];
            for (int i = 0; i < array.length; i++) {
                names[i] = nameOf(array[i]);
                if (names[i] == null && array[i] != null) {
                    throw new IllegalArgumentException("Not an MBean proxy: " + array[i]);
                }
            }
            return names;
        }
        return value;
    }

    /** ObjectNames (and arrays of them) become proxies; an open-typed throwable becomes an Exception. */
    private Object fromWire(Object result, Class<?> returns) {
        if (result instanceof ObjectName name && isMBeanType(returns)) {
            return proxy(connection, name, returns);
        }
        if (result instanceof ObjectName[] names && returns.isArray() && isMBeanType(returns.getComponentType())) {
            Class<?> component = returns.getComponentType();
            Object array = Array.newInstance(component, names.length);
            for (int i = 0; i < names.length; i++) {
                Array.set(array, i, names[i] == null ? null : proxy(connection, names[i], component));
            }
            return array;
        }
        if (result instanceof CompositeData data && returns.isAssignableFrom(Exception.class)
                && returns != Object.class) {
            return new Exception(data.containsKey("Message") ? (String) data.get("Message") : data.toString());
        }
        return result;
    }
}
