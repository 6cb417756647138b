/*
 * Drives the wls partition plug-in through lcm commands against a server booted from the example
 * configuration, and checks what each command prints. One test also reads the resulting
 * configuration MBeans back over JMX. Before each test, start() picks a free port, boots the
 * server with its listen port rewritten to that port, keeps the returned configuration text and
 * registers the server as runtime wls1. Tests that work on the configuration's own partitions run
 * lcm sync wls1 first. Tests that change the configuration write an edited copy of that text under
 * dir and activate it before syncing again.
 */
package com.oracle.weblogic.lifecycle.plugin.wls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.weblogic.lifecycle.plugin.LifecycleServerTest;

import java.nio.file.Files;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import weblogic.management.jmx.MBeanServerInvocationHandler;
import weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean;

/**
 * The wls partition plug-in's jobs through the lcm commands, on the example domain served over JMX on a free port.
 */
class WLSPartitionLifecycleTest extends LifecycleServerTest {

    /**
     * Chosen afresh before each test; the server, the registered runtime wls1 and the JMX URL all
     * use it.
     */
    private int port;
    /**
     * The configuration text startServer returned, with the port already in place; edited copies
     * start from it so that only the changed element differs.
     */
    private String config;

    @BeforeEach
    void start() throws Exception {
        port = freePort();
        // The search text includes the opening tag, so only the listen-port element's 7001 is
        // rewritten, e.g. to <listen-port>40123<.
        config = startServer("<listen-port>7001<", "<listen-port>" + port + "<");
        // Every lcm command below names wls1, so the registration has to come before them.
        run("lcm register-runtime wls1 wls hostname=localhost port=" + port + " username=weblogic password=welcome1");
    }

    /** L1: create, update and delete a partition, with isExists; an existing partition cannot be created. */
    @Test
    void partitionCreateUpdateDelete() {
        // The resourceGroups.GammaApps.targets property targets a resource group GammaApps inside
        // the new partition; the output names the plug-in type and an id.
        assertTrue(run("lcm create-partition wls1 Gamma availableTargets=VirtualTarget-1 resourceGroups.GammaApps.targets=VirtualTarget-1")
                .contains("Partition Gamma (wls, id "));
        assertTrue(run("lcm partitions wls1").contains("Partition Gamma"));
        assertTrue(run("lcm exists wls1 Gamma").contains("exists on runtime wls1: true"));
        assertTrue(run("lcm update-partition wls1 Gamma availableTargets=AdminServer").contains("Partition Gamma (wls"));
        // migrate-partition prints the partition's properties; both targets are expected here, the
        // one from creation and the one given to update-partition.
        assertTrue(run("lcm migrate-partition wls1 Gamma").contains("availableTargets = [VirtualTarget-1, AdminServer]"));
        assertTrue(run("lcm delete-partition wls1 Gamma").contains("Partition Gamma deleted"));
        assertTrue(run("lcm exists wls1 Gamma").contains("exists on runtime wls1: false"));
        // Alpha is part of the example configuration, so a second create prints a
        // LifecycleException rather than throwing; the output doubles as the assertion's message
        // on failure.
        String existing = run("lcm create-partition wls1 Alpha");
        assertTrue(existing.contains("LifecycleException") && existing.contains("Partition Alpha already exists"), existing);
    }

    /** L2: quiesce, start and restart a partition (with its RCM policies), and one resource group; unknown partition. */
    @Test
    void partitionStartQuiesceRestart() {
        // Sync first, so that the configuration's partitions, Alpha among them, are known to the
        // runtime before the lifecycle calls.
        run("lcm sync wls1");
        assertTrue(run("lcm quiesce-partition wls1 Alpha timeout=5 ignoreSessions=true").contains("operation=quiescePartition"));
        assertTrue(run("show Alpha").contains("Partition Alpha: SHUTDOWN"));
        assertTrue(run("lcm start-partition wls1 Alpha").contains("operation=startPartition"));
        String shown = run("show Alpha");
        assertTrue(shown.contains("Partition Alpha: RUNNING") && shown.contains("Resource manager AlphaFiles"), shown);
        assertTrue(run("lcm restart-partition wls1 Alpha").contains("_forceRestart, operation=restartPartition"));
        // With resourceGroups set, quiesce acts on the AlphaApps group only, and the output names
        // the group and its task.
        assertTrue(run("lcm quiesce-partition wls1 Alpha resourceGroups=AlphaApps")
                .contains("{resourceGroup=AlphaApps, taskname=_"));
        assertTrue(run("lcm start-partition wls1 Alpha resourceGroups=AlphaApps").contains("operation=startResourceGroup"));
        assertTrue(run("show Alpha").contains("Partition Alpha: RUNNING"));
        // Nope is no partition, so the failure shows up in the output as a LifecycleException.
        assertTrue(run("lcm start-partition wls1 Nope").contains("LifecycleException"));
    }

    /** L3: associate with a database partition creates the JDBC override and resource, dissociate removes them; migrate. */
    @Test
    void databaseAssociateDissociateAndMigrate() throws Exception {
        run("lcm sync wls1");
        // A database runtime takes no connection properties; AlphaPdb gives associate a database
        // partition to pair with wls1/Alpha.
        run("lcm register-runtime db1 database");
        run("lcm create-partition db1 AlphaPdb");
        // Shared by associate and dissociate: the override's name in the partition, and the system
        // resource AppsDS in resource group AlphaApps.
        String jdbc = "jdbcSystemResourceOverride=AlphaDS jdbcSystemResource.resourceGroups.AlphaApps=AppsDS";
        // The pdb.AlphaPdb.* properties supply the URL, user and password that the override and
        // the resource's driver parameters receive, as read back below.
        assertTrue(run("lcm associate wls1/Alpha db1/AlphaPdb " + jdbc + " pdb.AlphaPdb.pdbUrl=jdbc:oracle:thin:@localhost:1521/alpha"
                + " pdb.AlphaPdb.pdbUser=alpha pdb.AlphaPdb.pdbPassword=secret").contains("associated"));
        // Reads the configuration through WebLogic's domain runtime MBean server over t3 on the
        // same port; the provider package selects WebLogic's JMX client. The connector closes even
        // if an assertion fails.
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:t3://localhost:" + port
                + "/jndi/weblogic.management.mbeanservers.domainruntime"), Map.of("jmx.remote.protocol.provider.pkgs", "weblogic.management.remote"))) {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            // The DomainRuntimeService proxy yields the domain configuration's ObjectName, where
            // all the lookups below start.
            ObjectName domain = ((DomainRuntimeServiceMBean) MBeanServerInvocationHandler.newProxyInstance(connection,
                    new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME))).getDomainConfiguration().getObjectName();
            // Each lookup operation takes one String, hence WLSConstants.stringSignature. It
            // returns the child's ObjectName, or null once the child is gone, as the checks after
            // dissociate expect.
            ObjectName alpha = (ObjectName) connection.invoke(domain, "lookupPartition", new Object[] {"Alpha"}, WLSConstants.stringSignature);
            ObjectName override = (ObjectName) connection.invoke(alpha, "lookupJDBCSystemResourceOverride", new Object[] {"AlphaDS"},
                    WLSConstants.stringSignature);
            assertEquals("jdbc:oracle:thin:@localhost:1521/alpha", connection.getAttribute(override, "URL"));
            assertEquals("alpha", connection.getAttribute(override, "User"));
            ObjectName apps = (ObjectName) connection.invoke(alpha, "lookupResourceGroup", new Object[] {"AlphaApps"}, WLSConstants.stringSignature);
            ObjectName resource = (ObjectName) connection.invoke(apps, "lookupJDBCSystemResource", new Object[] {"AppsDS"}, WLSConstants.stringSignature);
            // The driver parameters sit two levels down: the system resource, then its
            // JDBCResource, then JDBCDriverParams.
            ObjectName params = (ObjectName) connection.getAttribute((ObjectName) connection.getAttribute(resource, "JDBCResource"), "JDBCDriverParams");
            assertEquals("jdbc:oracle:thin:@localhost:1521/alpha", connection.getAttribute(params, "Url"));

            assertTrue(run("lcm dissociate wls1/Alpha db1/AlphaPdb " + jdbc).contains("dissociated"));
            assertNull(connection.invoke(alpha, "lookupJDBCSystemResourceOverride", new Object[] {"AlphaDS"}, WLSConstants.stringSignature));
            assertNull(connection.invoke(apps, "lookupJDBCSystemResource", new Object[] {"AppsDS"}, WLSConstants.stringSignature));
        }
        // Runs after the JMX connection is closed; the snapshot holds the group's effective
        // targets, the URI prefix and the domain name.
        String snapshot = run("lcm migrate-partition wls1 Alpha");
        assertTrue(snapshot.contains("AlphaApps={EffectiveTargets=[{HostNames=localhost, Name=VirtualTarget-1")
                && snapshot.contains("UriPrefix=/alpha") && snapshot.contains("domain = rcm_domain"), snapshot);
    }

    /** L6: isRunning (also false where nothing listens), getPartitions, and sync after an activated edit of config.xml. */
    @Test
    void runtimeSyncPartitionsRunning() throws Exception {
        assertTrue(run("lcm running wls1").contains("running: true"));
        // The port was free when chosen and nothing is started on it, so isRunning answers false
        // instead of failing.
        run("lcm register-runtime wls2 wls hostname=localhost port=" + freePort() + " username=weblogic password=welcome1");
        assertTrue(run("lcm running wls2").contains("running: false"));
        String partitions = run("lcm partitions wls1");
        assertTrue(partitions.contains("Partition Alpha (wls, id 0b7c3a52") && partitions.contains("Partition Beta"), partitions);
        // This sync still sees Beta, so the sync after the edit has to drop it.
        run("lcm sync wls1");
        // Renames Beta to Delta in a copy of the running configuration; activate then loads the
        // copy into the running server.
        Files.writeString(dir.resolve("edited.xml"), config.replace("<name>Beta</name>", "<name>Delta</name>"));
        run("activate " + dir.resolve("edited.xml"));
        String synced = run("lcm sync wls1");
        assertTrue(synced.contains("Partition Delta") && !synced.contains("Partition Beta"), synced);
    }

    /** A failed update of a partition added to config.xml without a partition-id prints the update's LifecycleException. */
    @Test
    void failedUpdateOfAPartitionWithoutId() throws Exception {
        // Inserts a partition with only a name ahead of the first one, so Delta has no
        // partition-id.
        Files.writeString(dir.resolve("edited.xml"), config.replaceFirst("<partition>", "<partition><name>Delta</name></partition><partition>"));
        run("activate " + dir.resolve("edited.xml"));
        run("lcm sync wls1");
        String updated = run("lcm update-partition wls1 Delta availableTargets=NoSuchTarget");
        // The double space in the expected message is matched exactly as the server prints it.
        assertTrue(updated.contains("LifecycleException") && updated.contains("Target NoSuchTarget  does not exist"), updated);
    }
}
