/*
 * Drives the otd plug-ins end to end through the lcm commands of the server booted by
 * LifecycleServerTest. Before each test, the example configuration is rewritten onto free ports
 * and two runtimes are registered against the admin port: wls1 of type wls and otd1 of type otd.
 * Each test then runs commands in order, and later commands depend on the state the earlier ones
 * left. The "otd" command prints the Traffic Director configuration, and the assertions match
 * substrings of that printout. Partition Alpha is not created by these tests; it comes from the
 * example configuration through "lcm sync wls1", and so does Beta.
 */
package com.oracle.weblogic.lifecycle.plugin.otd;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.oracle.weblogic.lifecycle.plugin.LifecycleServerTest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs L8, L9 and the otd half of L3: the otd plug-ins against the stand-in Traffic Director's configuration mt,
 * through the lcm commands of the stand-in server booted with the example config.xml on free ports.
 */
class OTDLifecycleTest extends LifecycleServerTest {

    /**
     * Creates wls partition Gamma with two available targets, with resource group GammaApps
     * targeted at VirtualTarget-2.
     */
    private static final String GAMMA = "lcm create-partition wls1 Gamma availableTargets=VirtualTarget-2,VirtualTarget-3"
            + " resourceGroups.GammaApps.targets=VirtualTarget-2";

    private int admin;
    private int dynamic;

    @BeforeEach
    void boot() throws Exception {
        admin = freePort();
        dynamic = freePort();
        // Replacements are given as pairs, old text first. The value written in place of 7100 is
        // one below the second free port, and later assertions expect the dynamic cluster's server
        // at that free port itself.
        startServer(">7001<", ">" + admin + "<", ">7100<", ">" + (dynamic - 1) + "<");
        for (String type : new String[] {"wls", "otd"}) {
            run("lcm register-runtime " + type + "1 " + type + " hostname=localhost port=" + admin + " username=weblogic password=welcome1");
        }
    }

    /** L3 (otd): associating wls partition Alpha gives the otd partition its virtual target, host names and server. */
    @Test
    void associateWithWlsPartition() {
        // Makes wls1 aware of Alpha, which the association below depends on.
        run("lcm sync wls1");
        expect(run("lcm create-partition otd1 AlphaOTD"), "Partition AlphaOTD (otd, id AlphaOTD) on runtime otd1");
        expect(run("lcm associate wls1/Alpha otd1/AlphaOTD"), "associated");
        expect(run("otd"), "Resource group AlphaApps: virtual target VirtualTarget-1, host names localhost, URI prefix /alpha,"
                + " pool VirtualTarget-1", "Origin-server pool VirtualTarget-1: {localhost:7011=active}");
    }

    /** L8: create, update from the wls snapshot, migrate between clusters, start, quiesce, dissociate, delete. */
    @Test
    void partitionJobs() {
        run(GAMMA);
        run("lcm create-partition otd1 GammaOTD");
        run("lcm update-partition wls1 Gamma source=wls hasNonDynamicProperties=true");
        run("lcm update-partition otd1 GammaOTD from=3");
        expect(run("otd"), "GammaApps: virtual target VirtualTarget-2, host names localhost, URI prefix /gamma, pool DynamicCluster",
                "pool DynamicCluster: {localhost:" + dynamic + "=active");
        // Moves GammaApps to VirtualTarget-3 on the wls side, but the otd pool still shows
        // VirtualTarget-2 after the migration.
        run("lcm update-partition wls1 Gamma resourceGroups.GammaApps.targets=VirtualTarget-3");
        run("lcm migrate-partition wls1 Gamma ResourceGroupName=GammaApps VirtualHost=VirtualTarget-2 CurrentCluster=DynamicCluster"
                + " TargetCluster=Cluster-2");
        run("lcm migrate-partition otd1 GammaOTD from=6");
        String migrated = run("otd");
        expect(migrated, "virtual target VirtualTarget-2, host names localhost, URI prefix /gamma, pool Cluster-2",
                "Origin-server pool Cluster-2: {localhost:7012=active}");
        // Checks that the old pool was replaced rather than joined by Cluster-2.
        assertFalse(migrated.contains("DynamicCluster"), migrated);
        expect(run("lcm start-partition otd1 GammaOTD"), "No tasks");
        expect(run("lcm quiesce-partition otd1 GammaOTD"), "No tasks");
        expect(run("lcm partitions otd1"), "Partition GammaOTD (otd, id GammaOTD) on runtime otd1");
        run("lcm dissociate wls1/Gamma otd1/GammaOTD");
        String dissociated = run("otd");
        // After dissociation, the otd partition still exists but has no resource group left.
        expect(dissociated, "1 partition(s)", "Partition GammaOTD");
        assertFalse(dissociated.contains("Resource group"), dissociated);
        run("lcm delete-partition otd1 GammaOTD");
        expect(run("otd"), "OTD configuration mt: 0 partition(s)");
    }

    /** L9: the wls cluster's scaling and a server's quiesce change the origin servers; getPartitions lists them. */
    @Test
    void runtimeJobs() {
        run(GAMMA);
        run("lcm create-partition otd1 GammaOTD");
        run("lcm associate wls1/Gamma otd1/GammaOTD");
        // The dynamic server's address; the following steps follow its state in the origin-server
        // pool.
        String server = "localhost:" + dynamic;
        run("lcm scale-up wls1 1 clusterName=DynamicCluster");
        run("lcm task-wait 1");
        run("lcm update-context wls1 managedserver=dynamic-server-1");
        // The quiesce is expected to show the server draining, and the later start-runtime to show
        // it drained.
        expect(run("lcm quiesce-runtime otd1 from=6"), "Task 2 (otd): {}");
        expect(run("otd"), server + "=draining");
        run("lcm start-runtime otd1 from=6");
        expect(run("otd"), server + "=drained");
        run("lcm scale-down wls1 1 clusterName=DynamicCluster");
        expect(run("lcm task-wait 4"), "address=localhost");
        run("lcm scale-down otd1 1 from=10.scaledInstances");
        // Scaling down both runtimes removes the server from the Traffic Director configuration,
        // and scaling up at 680 brings it back as active.
        assertFalse(run("otd").contains(server));
        run("lcm scale-up wls1 1 clusterName=DynamicCluster");
        run("lcm task-wait 6");
        run("lcm scale-up otd1 1 from=13.scaledInstances");
        expect(run("otd"), server + "=active");
        expect(run("lcm partitions otd1"), "Partition GammaOTD (otd, id GammaOTD) on runtime otd1");
    }

    /** Mistaken calls print the LifecycleException: an unknown configuration, associating without resource groups. */
    @Test
    void mistakenCalls() {
        // Registering with an unknown configuration succeeds; the error only appears when a
        // partition is created on that runtime.
        run("lcm register-runtime otd2 otd hostname=localhost port=" + admin + " username=weblogic password=welcome1 configuration=nosuch");
        expect(run("lcm create-partition otd2 X"), "LifecycleException: java.lang.Exception: OTD Configuration 'nosuch' does not exist.");
        run("lcm sync wls1");
        expect(run("lcm create-partition otd1 BetaOTD"), "Partition BetaOTD");
        // Beta from the synced wls configuration has no resource groups, so associating it fails.
        expect(run("lcm associate wls1/Beta otd1/BetaOTD"),
                "LifecycleException: Association failed: There are no ResourceGroups available in the partition snapshot.");
    }
}
