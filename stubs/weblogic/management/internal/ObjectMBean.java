/* Stand-in for WebLogic Server's runtime MBean machinery (host, not part of this project): serves a plain Java
   object through the weblogic.management interfaces it implements. */
package weblogic.management.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * The MBean of a runtime object: getX() and isX() of its public interfaces are attribute X (read only), any other
 * interface method but setX(v) is an operation, matched by name and signature (MBean-typed parameters have the signature
 * javax.management.ObjectName; an Integer or Long is taken for any integral parameter). Results and arguments cross
 * as {@link ServedMBeanServer} converts them; what an operation throws reaches the client as the MBean server wraps it.
 */
final class ObjectMBean extends ServedMBean {

    private final ServedMBeanServer served;
    private final Object object;
    private final ObjectName name;
    private final List<Method> methods = new ArrayList<>();

    ObjectMBean(ServedMBeanServer served, Object object, ObjectName name) {
        this.served = served;
        this.object = object;
        this.name = name;
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            interfaces.addAll(List.of(c.getInterfaces()));
        }
        for (Class<?> i : interfaces) {
            methods.addAll(List.of(i.getMethods()));
        }
    }

    private Method method(String methodName, String[] signature) {
        int arity = signature == null ? 0 : signature.length;
        for (Method m : methods) {
            if (m.getName().equals(methodName) && m.getParameterCount() == arity) {
                boolean matches = true;
                for (int i = 0; i < arity; i++) {
                    matches &= compatible(m.getParameterTypes()[i], signature[i]);
                }
                if (matches) {
                    return m;
                }
            }
        }
        return null;
    }

    private static boolean compatible(Class<?> type, String signature) {
        Set<String> integral = Set.of("int", "long", "java.lang.Integer", "java.lang.Long");
        return signature == null || signature.equals(type.getName()) || signature.equals(boxed(type))
                || ServedMBeanServer.isMBeanType(type) && signature.equals(ObjectName.class.getName())
                || type.isArray() && ServedMBeanServer.isMBeanType(type.getComponentType())
                        && signature.equals(ObjectName[].class.getName())
                || integral.contains(type.getName()) && integral.contains(signature);
    }

    private static String boxed(Class<?> type) {
        return type == int.class ? "java.lang.Integer" : type == long.class ? "java.lang.Long"
                : type == boolean.class ? "java.lang.Boolean" : type.getName();
    }

    private Object call(Method m, Object[] args) throws MBeanException, ReflectionException {
        Object[] values = new Object[m.getParameterCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = served.fromWire(args[i], m.getParameterTypes()[i]);
        }
        try {
            return served.toWire(m.invoke(object, values), name);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) {
                throw r;
            } else if (cause instanceof Error error) {
                throw error;
            }
            throw new MBeanException((Exception) cause, cause.toString());
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        }
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        Method getter = method("get" + attribute, null);
        getter = getter != null ? getter : method("is" + attribute, null);
        if (getter == null) {
            throw new AttributeNotFoundException(attribute + " of " + name);
        }
        return call(getter, null);
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException(attribute.getName() + " of " + name);
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        Method m = method(actionName, signature != null ? signature : new String[params == null ? 0 : params.length]);
        if (m == null) {
            throw new ReflectionException(new NoSuchMethodException(actionName + " of " + name));
        }
        return call(m, params);
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        List<MBeanAttributeInfo> attributes = new ArrayList<>();
        List<MBeanOperationInfo> operations = new ArrayList<>();
        for (Method m : methods) {
            String n = m.getName();
            if (m.getParameterCount() == 0 && m.getReturnType() != void.class && n.matches("(get|is)[A-Z].*")) {
                attributes.add(new MBeanAttributeInfo(n.substring(n.startsWith("is") ? 2 : 3), m.getReturnType().getName(), n,
                        true, false, n.startsWith("is")));
            } else if (!n.startsWith("set") || m.getParameterCount() != 1) {
                MBeanParameterInfo[] parameters = new MBeanParameterInfo[m.getParameterCount()];
                for (int i = 0; i < parameters.length; i++) {
                    Class<?> type = m.getParameterTypes()[i];
                    parameters[i] = new MBeanParameterInfo("p" + i, ServedMBeanServer.isMBeanType(type)
                            ? ObjectName.class.getName() : type.getName(), null);
                }
                operations.add(new MBeanOperationInfo(n, n, parameters, m.getReturnType().getName(), MBeanOperationInfo.UNKNOWN));
            }
        }
        return new MBeanInfo(object.getClass().getName(), name.toString(), attributes.toArray(new MBeanAttributeInfo[0]),
                null, operations.toArray(new MBeanOperationInfo[0]), null);
    }
}
