/*
 * Reads and changes OTD configuration through a JMX edit MBean server. A connection is made either
 * remotely with credentials from the runtime's properties or through a JNDI lookup, and then waits
 * for the edit service to appear. A change runs as startEdit, invoke on the configuration MBean,
 * then activate, all under one static lock so that change calls never overlap within this class's
 * scope; on failure the unactivated edits are undone. Map arguments become open-type TabularData
 * with key/value rows. Remote connectors are kept in a shared map keyed by connection so that
 * closeConnection can close them.
 */
package com.oracle.weblogic.lifecycle.plugin.otd;

import com.oracle.weblogic.lifecycle.LifecycleRuntime;
import com.oracle.weblogic.lifecycle.core.LifecycleUtils;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Handles the runtime operations.
 *
 */
public class OTDUtil {

    /**
     * Runtime property naming the configuration; when it is missing or blank, "mt" is used and
     * fills the %s of CONFIG_MBEAN_OBJ.
     */
    private static final String CONFIG_NAME_KEY = "configuration";
    private static final String DEFAULT_CONFIG_NAME = "mt";
    private static final String CONFIG_MBEAN_OBJ = "oracle.otd.admin:type=Configuration,configuration=%s";
    /**
     * Guards the edit-session sequence in invokeOTDConfigMethod; getPartitions makes no edit and
     * does not take it.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * 120000 ms, passed as the edit-session timeout to startEdit and as the timeout to activate.
     */
    private static final int EDIT_SESSION_TIMEOUT_IN_MILLIS = 2 * 60 * 1000; // 2 minutes
    /** The connector of each remote connection that getWLSConnection opened, until closeConnection closes it. */
    private static final Map<MBeanServerConnection, JMXConnector> connectors = new ConcurrentHashMap<>();

    /**
     * Sends the whole map as one TabularData argument, so the target operation must take exactly
     * one TabularData.
     */
    public static void invokeOTDConfigMethod(LifecycleRuntime runtime, String methodName, Map<String, String> mBeanParams) throws Exception {
        Object[] params = new Object[]{getTabularData(mBeanParams)};
        String[] signature = new String[]{TabularData.class.getName()};
        invokeOTDConfigMethod(runtime, methodName, params, signature);
    }

    /**
     * Sends the partition name plus a table whose values are arrays of key/value tables, through
     * the same locked edit session.
     */
    public static void invokeUpdatePartitionMethod(LifecycleRuntime runtime, String partition, Map<String, List<Map<String, String>>> mBeanParams) throws Exception {
        Object[] params = new Object[]{partition, getTabularDataForUpdate(mBeanParams)};
        String[] signature = new String[]{"java.lang.String", "javax.management.openmbean.TabularData"};
        invokeOTDConfigMethod(runtime, "updatePartition", params, signature);
    }

    /**
     * Read-only, so it uses neither the lock nor an edit session; the connection is still closed
     * in finally.
     */
    public static String[] getPartitions(LifecycleRuntime runtime) throws Exception {
        MBeanServerConnection mbs = getConfigMBeanServer(runtime);
        try {
            return (String[]) mbs.invoke(getConfigMBeanObject(runtime, mbs), "listPartitions", new Object[0], new String[0]);
        } finally {
            closeConnection(mbs);
        }
    }

    /**
     * A loopback address is replaced by the local host, so "localhost" resolves to the machine's
     * own canonical name; when lookup fails, the input is returned unchanged.
     */
    public static String getCanonicalHostName(String hostName) {
        try {
            InetAddress hostIA = InetAddress.getByName(hostName);
            if (hostIA.isLoopbackAddress()) {
                hostIA = InetAddress.getLocalHost();
            }
            return hostIA.getCanonicalHostName();
        } catch (Exception e) {
            return hostName;
        }
    }

    /**
     * Returns the text before the first "/"; an address without a slash comes back whole, and null
     * stays null.
     */
    public static String getHostName(String address) {
        return (address != null) ? address.split("/")[0] : null;
    }

    public static void debug(String message) {
        if (LifecycleUtils.isDebugEnabled()) {
            LifecycleUtils.debug(message);
        }
    }

    /**
     * The connection is opened before the lock is taken, so a failed connect needs no unlock. The
     * undo runs only after a failed start, invoke or commit, and an error from it is attached as
     * suppressed so the original exception is the one thrown. The lock is released before the
     * connection is closed.
     */
    private static void invokeOTDConfigMethod(LifecycleRuntime runtime, String methodName, Object[] params, String[] signature) throws Exception {
        MBeanServerConnection mbs = getConfigMBeanServer(runtime);
        lock.lock();
        try {
            createSession(mbs);
            mbs.invoke(getConfigMBeanObject(runtime, mbs), methodName, params, signature);
            commitSession(mbs);
        } catch (Exception e) {
            try {
                undoUnactivatedChanges(mbs);
            } catch (Exception undo) {
                e.addSuppressed(undo);
            }
            throw e;
        } finally {
            lock.unlock();
            closeConnection(mbs);
        }
    }

    /**
     * Uses the runtime properties hostname, username, password, protocol and port. Integer.decode
     * accepts decimal, hex and octal forms, e.g. "7001" gives 7001 and "010" gives 8; a missing
     * port gives null, which makes getWLSConnection use the JNDI lookup.
     */
    private static MBeanServerConnection getConfigMBeanServer(LifecycleRuntime runtime) throws Exception {
        Properties runtimeProps = runtime.getRuntimeProperties();
        String hostname = runtimeProps.getProperty("hostname");
        String username = runtimeProps.getProperty("username");
        String password = runtimeProps.getProperty("password");
        String protocol = runtimeProps.getProperty("protocol");
        String portStr = runtimeProps.getProperty("port");
        Integer port = (portStr == null) ? null : Integer.decode(portStr);
        return getWLSConnection(hostname, port, username, password, protocol);
    }

    /**
     * startEdit waits up to 60000 ms for the edit lock; a null result means it was not obtained
     * and the change is not attempted.
     */
    private static void createSession(MBeanServerConnection mbs) throws Exception {
        ObjectName configManager = (ObjectName) mbs.getAttribute(getSessionManager(), "ConfigurationManager");
        int waitTimeInMillis = 60000; // 1 min
        ObjectName mbeanObjName = (ObjectName) mbs.invoke(configManager, "startEdit", new Object[]{waitTimeInMillis, EDIT_SESSION_TIMEOUT_IN_MILLIS}, new String[]{"java.lang.Integer", "java.lang.Integer"});

        if (mbeanObjName == null) {
            throw new Exception("Edit session is already opened by some other user");
        }
    }

    /**
     * activate returns a task whose Error attribute is inspected; when its composite type name
     * matches the throwable type, its Message is rethrown so the caller's undo path runs.
     */
    private static void commitSession(MBeanServerConnection mbs) throws Exception {
        ObjectName configManager = (ObjectName) mbs.getAttribute(getSessionManager(), "ConfigurationManager");
        ObjectName task = (ObjectName) mbs.invoke(configManager, "activate", new Object[]{EDIT_SESSION_TIMEOUT_IN_MILLIS}, new String[]{"java.lang.Long"});
        CompositeDataSupport e = (CompositeDataSupport) mbs.getAttribute(task, "Error");
        if (e != null && ("javax.management.openmbean.CompositeType.THROWABLE".equals(e.getCompositeType().getTypeName()))) {
            throw new Exception((String) e.get("Message"));
        }
    }

    /**
     * Undoes only when this connection holds the edit lock, so edits from another editor are left
     * alone.
     */
    private static void undoUnactivatedChanges(MBeanServerConnection mbs) throws Exception {
        ObjectName configManager = (ObjectName) mbs.getAttribute(getSessionManager(), "ConfigurationManager");
        Boolean isEditor = (Boolean) mbs.getAttribute(configManager, "Editor");

        if (isEditor) {
            mbs.invoke(configManager, "undoUnactivatedChanges", null, null);
        }
    }

    /**
     * Fixed name of the edit service, used both to poll for registration and to reach its
     * ConfigurationManager.
     */
    private static ObjectName getSessionManager() throws Exception {
        return new ObjectName("com.bea:Name=EditService,Type=weblogic.management.mbeanservers.edit.EditServiceMBean");
    }

    /**
     * Each map entry becomes one row of key plus a TabularData array, e.g. {"r":[{a=1},{b=2}]}
     * gives one row "r" whose value has two tables.
     */
    @SuppressWarnings("unchecked")
    private static TabularData getTabularDataForUpdate(Map<String, List<Map<String, String>>> tabularDataList) throws Exception {
        String typeName = "java.util.Map<java.lang.String, java.util.List<java.util.Map<java.lang.String, java.lang.String>>>";
        String[] keyValue = new String[]{"key", "value"};
        OpenType[] openTypes = new OpenType[2];
        openTypes[0] = SimpleType.STRING;
        openTypes[1] = getArrayTypeForUpdate();
        CompositeType rowType = new CompositeType(typeName, typeName, keyValue, keyValue, openTypes);
        TabularType tt = new TabularType(typeName, typeName, rowType, new String[]{"key"});
        TabularData tabularData = new TabularDataSupport(tt);

        for (Object key : tabularDataList.keySet()) {
            List<Map<String, String>> listData = tabularDataList.get(key);
            TabularData[] res = new TabularData[listData.size()];
            for (int i = 0; i < listData.size(); i++) {
                res[i] = getTabularData(listData.get(i));
            }
            tabularData.put(new CompositeDataSupport(rowType, keyValue, new Object[]{key, res}));
        }
        return tabularData;
    }

    /**
     * Describes a one-dimensional array of exactly the key/value table type that getTabularData
     * builds, so the arrays put in getTabularDataForUpdate match the row type.
     */
    private static ArrayType getArrayTypeForUpdate() throws Exception {
        String typeName = "java.util.Map<java.lang.String, java.lang.String>";
        String[] keyValue = new String[]{"key", "value"};
        OpenType[] openTypes = new OpenType[2];
        openTypes[0] = SimpleType.STRING;
        openTypes[1] = SimpleType.STRING;
        CompositeType rowType = new CompositeType(typeName, typeName, keyValue, keyValue, openTypes);
        TabularType tt = new TabularType(typeName, typeName, rowType, new String[]{"key"});
        return new ArrayType(1, tt);
    }

    /**
     * Each entry becomes one row indexed by "key", so {host=h1, port=7001} gives two rows.
     */
    @SuppressWarnings("unchecked")
    private static TabularData getTabularData(Map<String, String> mBeanParams) throws Exception {
        String typeName = "java.util.Map<java.lang.String, java.lang.String>";
        String[] keyValue = new String[]{"key", "value"};
        OpenType[] openTypes = new OpenType[2];
        openTypes[0] = SimpleType.STRING;
        openTypes[1] = SimpleType.STRING;
        CompositeType rowType = new CompositeType(typeName, typeName, keyValue, keyValue, openTypes);
        TabularType tt = new TabularType(typeName, typeName, rowType, new String[]{"key"});
        TabularData tabularData = new TabularDataSupport(tt);
        for (Object key : mBeanParams.keySet()) {
            tabularData.put(new CompositeDataSupport(rowType, keyValue, new String[]{(String) key, mBeanParams.get(key)}));
        }
        return tabularData;
    }

    /**
     * Connects remotely only when hostname, port, username and password are all non-null;
     * otherwise it looks up "java:comp/env/jmx/edit". It then polls up to 50 times at 500 ms,
     * about 25 s, for the edit service, and returns the connection even if it is still not
     * registered.
     */
    private static MBeanServerConnection getWLSConnection(String hostname, Integer port, String username, String password, String protocol) throws Exception {
        MBeanServerConnection connection = null;

        if (hostname != null && port != null && username != null && password != null) {
            JMXConnector connector = initConnection(hostname, port, username, password, protocol);
            connection = connector.getMBeanServerConnection();
            // Recorded so that closeConnection can close this connector.
            connectors.put(connection, connector);
        } else {
            InitialContext ctx = new InitialContext();
            connection = (MBeanServerConnection) ctx.lookup("java:comp/env/jmx/edit");
        }

        int i = 0;
        while (!connection.isRegistered(getSessionManager()) && i < 50) {
            i++;
            try {
                Thread.currentThread().sleep(500);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and stops waiting without failing.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return connection;
    }

    /**
     * Only remote connections are in the map, so JNDI connections are left open; remove makes a
     * second close of the same connection do nothing.
     */
    private static void closeConnection(MBeanServerConnection connection) throws Exception {
        JMXConnector connector = connectors.remove(connection);
        if (connector != null) {
            connector.close();
        }
    }

    /**
     * Protocol defaults to t3 when null or empty. Credentials go through the standard JNDI
     * principal and credentials keys, and the protocol provider package is the platform's remote
     * management package.
     */
    private static JMXConnector initConnection(String hostName, Integer port, String user, String pwd, String protocol) throws Exception {
        if (protocol == null || protocol.isEmpty()) {
            protocol = "t3";
        }
        JMXServiceURL serviceURL = new JMXServiceURL(protocol, hostName, port.intValue(), "/jndi/" + "weblogic.management.mbeanservers.edit");
        Hashtable h = new Hashtable();
        h.put(Context.SECURITY_PRINCIPAL, user);
        h.put(Context.SECURITY_CREDENTIALS, pwd);
        h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
        return JMXConnectorFactory.connect(serviceURL, h);
    }

    /**
     * For configuration "prod" the name is
     * "oracle.otd.admin:type=Configuration,configuration=prod"; it fails before any invoke when
     * that MBean is not registered.
     */
    private static ObjectName getConfigMBeanObject(LifecycleRuntime runtime, MBeanServerConnection mbs) throws Exception {
        String configName = runtime.getRuntimeProperties().getProperty(CONFIG_NAME_KEY);
        if (configName == null || configName.trim().length() == 0) {
            configName = DEFAULT_CONFIG_NAME;
        }
        ObjectName configObjName = new ObjectName(String.format(CONFIG_MBEAN_OBJ, configName));
        if (!mbs.isRegistered(configObjName)) {
            throw new Exception("OTD Configuration '" + configName + "' does not exist. Make sure to create the configuration before proceeding.");
        }
        return configObjName;
    }
}
