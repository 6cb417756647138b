/*
 * Boots the server from the example configuration with its admin, managed-server and
 * dynamic-cluster ports moved to a run of free ports, and registers it as runtime wls. The tests
 * then drive runtime start, quiesce, context update, cluster scaling and task queries through lcm
 * commands. Each command that starts work prints a task numbered from 1 within the test, and
 * task-wait, task-status, task-progress, task-details and task-cancel take that number. Whether a
 * server is up is read from the HTTP status of its /weblogic/ready path, or from the IOException
 * when nothing listens there.
 */
package com.oracle.weblogic.lifecycle.plugin.wls;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.weblogic.lifecycle.plugin.LifecycleServerTest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs L4 (runtime start, quiesce, updateContext), L5 (scaling) and L7 (tasks) of the wls plug-ins, through the lcm
 * commands of the stand-in server booted with the example config.xml on free ports.
 */
class WLSRuntimeLifecycleTest extends LifecycleServerTest {

    /** ManagedServer-1's port; the dynamic servers' template port (they listen on dynamic + 1..3). */
    private int managed;
    private int dynamic;

    @BeforeEach
    void boot() throws Exception {
        // Five consecutive ports, e.g. 40000 for admin, 40001 for ManagedServer-1 and 40002 to
        // 40004 for dynamic-server-1 to 3, since those listen on dynamic + 1..3 and dynamic is
        // admin + 1.
        int admin = freePorts(5);
        managed = admin + 1;
        dynamic = admin + 1;
        // Pairs of search and replacement text: 7001, 7011 and 7100 become the admin, managed and
        // template ports.
        startServer(">7001<", ">" + admin + "<", ">7011<", ">" + managed + "<", ">7100<", ">" + dynamic + "<");
        run("lcm register-runtime wls wls hostname=localhost port=" + admin + " username=weblogic password=welcome1");
    }

    @Test
    void startQuiesceAndUpdateContextOfAManagedServer() throws Exception {
        expect(run("lcm start-runtime wls managedserver=ManagedServer-1"), "Task 1 (wls): {", "operation=start_runtime");
        expect(run("lcm task-wait 1"), "Task 1 completed: true", "address = localhost", "port = " + managed,
                "nodeManagerListenPort = 5556", "domain = rcm_domain");
        expect(ready(managed, ""), "200");
        // Starting a server that already runs makes no task, so the quiesce below becomes task 2.
        expect(run("lcm start-runtime wls managedserver=ManagedServer-1"), "No tasks");
        expect(run("lcm quiesce-runtime wls managedserver=ManagedServer-1"), "Task 2 (wls): {", "operation=quiesce_runtime");
        until("lcm task-status 2", "Task 2 status: TASK COMPLETED");
        // Once the server is quiesced nothing listens on the port, so the request throws instead
        // of returning a status.
        assertThrows(IOException.class, () -> ready(managed, ""));
        expect(run("lcm update-context wls managedserver=dynamic-server-1"), "address = localhost", "port = " + (dynamic + 1),
                "machineAddressList = [localhost]", "nodeManagerListenAddress = localhost", "clusterName = DynamicCluster");
    }

    @Test
    void scaleTheDynamicClusterUpAndDown() throws Exception {
        expect(run("lcm scale-up wls 2 clusterName=DynamicCluster"), "Task 1 (wls): {", "operation=scaleUp");
        expect(run("lcm task-wait 1"), "Task 1 completed: true", "scaledInstances = {dynamic-server-1={",
                "port=" + (dynamic + 1), "dynamic-server-2={", "port=" + (dynamic + 2));
        expect(ready(dynamic + 2, ""), "200");
        expect(run("lcm scale-down wls 1 clusterName=DynamicCluster"), "Task 2 (wls): {", "operation=scaleDown",
                "clusterDetails={");
        // Scaling down by 1 stops dynamic-server-2, the later of the two, while dynamic-server-1
        // keeps answering.
        expect(run("lcm task-wait 2"), "Task 2 completed: true", "scaledInstances = {dynamic-server-2={port=" + (dynamic + 2) + ", address=localhost");
        assertThrows(IOException.class, () -> ready(dynamic + 2, ""));
        expect(ready(dynamic + 1, ""), "200");
    }

    @Test
    void statusProgressDetailsCancelAndCompletionOfTasks() throws Exception {
        run("lcm start-runtime wls managedserver=ManagedServer-1");
        until("lcm task-status 1", "Task 1 status: TASK COMPLETED");
        expect(run("lcm task-progress 1"), "Task 1 progress: success");
        expect(run("lcm task-details 1"), "status=TASK COMPLETED", "servername=ManagedServer-1");
        // Holding dynamic + 1 stops dynamic-server-1 from binding its port, so the scale-up stays
        // in progress long enough to be queried and cancelled; leaving the block frees the port.
        try (ServerSocket taken = new ServerSocket(dynamic + 1)) {
            expect(run("lcm scale-up wls 1 clusterName=DynamicCluster"), "Task 2 (wls)");
            expect(run("lcm task-status 2"), "Task 2 status: TASK IN PROGRESS");
            expect(run("lcm task-progress 2"), "Task 2 progress: processing");
            expect(run("lcm task-cancel 2"), "Task 2 cancelled");
            until("lcm task-details 2", "status=CANCELLED");
        }
        // A cancelled task waits out as not completed.
        expect(run("lcm task-wait 2"), "Task 2 completed: false");
        run("lcm sync wls");
        expect(run("lcm quiesce-partition wls Alpha"), "Task 3 (wls): {", "operation=quiescePartition");
        expect(run("lcm task-details 3"), "status=TASK COMPLETED", "progress=success");
        // Quiescing Alpha makes its /alpha prefix on ManagedServer-1, started as task 1, answer
        // 503; starting Alpha again brings back 200.
        expect(ready(managed, "/alpha"), "503");
        expect(run("lcm start-partition wls Alpha"), "Task 4 (wls): {", "operation=startPartition");
        expect(run("lcm task-wait 4"), "Task 4 completed: true");
        expect(ready(managed, "/alpha"), "200");
        expect(run("lcm quiesce-partition wls Alpha resourceGroups=AlphaApps"), "Task 5 (wls): {", "operation=quiesceResourceGroup");
        expect(run("lcm task-status 5"), "Task 5 status: TASK COMPLETED");
    }

    @Test
    void aMistakenCallPrintsTheLifecycleException() throws Exception {
        expect(run("lcm start-runtime wls managedserver=NoSuchServer"), "LifecycleException: ", "NoSuchServer");
        // quiesce-runtime without a managedserver property fails the same way.
        expect(run("lcm quiesce-runtime wls"), "LifecycleException: ");
    }

    /** Repeats the command (every 50 ms, for up to 5 s) until its output has {@code part}. */
    private void until(String line, String part) throws InterruptedException {
        String output = run(line);
        // Tries at most 101 times, the first at once, so about 5 s plus the commands' own time.
        for (int i = 0; i < 100 && !output.contains(part); i++) {
            Thread.sleep(50);
            output = run(line);
        }
        // The last output goes to expect, so a part that never shows up fails the test here.
        expect(output, part);
    }

    /** The HTTP status of GET http://localhost:PORT PREFIX/weblogic/ready. */
    private static String ready(int port, String prefix) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + prefix + "/weblogic/ready").openConnection();
        // getResponseCode opens the connection, so a refused connection surfaces as an
        // IOException, which the tests use to tell that a server is down.
        return String.valueOf(connection.getResponseCode());
    }

    /** The first of {@code count} free consecutive ports. */
    private static int freePorts(int count) throws IOException {
        while (true) {
            int first;
            // Port 0 lets the system pick a free port; the socket is closed at once and only its
            // number is kept.
            try (ServerSocket socket = new ServerSocket(0)) {
                first = socket.getLocalPort();
            }
            // The whole run must stay within 65535; e.g. first 65533 with count 5 fails at once
            // and a new first port is drawn.
            boolean free = first + count <= 65535;
            for (int i = 1; i < count && free; i++) {
                // Each following port is bound and released; one that is already taken ends the
                // check, and the outer loop draws again.
                try (ServerSocket socket = new ServerSocket(first + i)) {
                    free = true;
                } catch (IOException e) {
                    free = false;
                }
            }
            // All the ports are released before returning, so they are only known to have been
            // free during the check.
            if (free) {
                return first;
            }
        }
    }
}
