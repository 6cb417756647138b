/*
 * Runs RCM inside weblogic.Server booted from a config.xml built by the partition, manager and
 * trigger helpers. It checks partitions, triggers, fair shares, restarts and diagnostic images
 * through the server's text commands, runtime MBeans, ResourceDomainWrapperFactory lookups and the
 * printed log. Most tests boot in-process with boot() and send commands with run(), while
 * System.out goes into log for the test and is restored in stop() after the server shuts down.
 * Tests that need RCM system properties or a given heap size use Started instead: it launches
 * weblogic.Server in a child JVM, writes commands to its input and lets await poll the collected
 * output until a message appears.
 */
package com.oracle.weblogic.rcm.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.oracle.weblogic.rcm.ResourceDomainWrapperFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import weblogic.Server;
import weblogic.management.provider.ManagementService;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.management.runtime.PartitionRuntimeMBean.State;
import weblogic.management.runtime.RecourseActionEventVBean;
import weblogic.management.runtime.ResourceRuntimeMBean;
import weblogic.management.runtime.TriggerRuntimeMBean;
import weblogic.work.WorkManagerControl;

/**
 * RCM run in the stand-in WebLogic server: booted with a configuration, driven by the server's commands.
 * Partition names differ between tests, since RCM's services are JVM-wide singletons. Jobs that need RCM's settings
 * (system properties, read once) start the server as the README does, in a JVM of their own.
 */
class RCMServerTest {

    /**
     * JUnit's per-test directory; config.xml and the edited copies are written here.
     */
    @TempDir
    Path dir;

    /**
     * Receives the in-process server's System.out for the whole test, so log messages printed
     * outside a command's own stream can be checked.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private Server server;

    @BeforeEach
    void captureLog() {
        systemOut = System.out;
        // Captured before boot, so the boot messages, such as the RCM service start, land in log.
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.shutdown();
        }
        System.setOut(systemOut);
    }

    /** Boots a server whose domain has these partitions and resource managers. */
    private void boot(String domainContent) throws Exception {
        Path config = dir.resolve("config.xml");
        Files.writeString(config, "<domain><name>test</name>" + domainContent + "</domain>");
        server = Server.start(config.toFile());
    }

    private static String partition(String name, String resourceManager) {
        return "<partition><name>" + name + "</name>" + resourceManager + "</partition>";
    }

    /**
     * restartLoopProtection is raw XML placed after the file-open element, or empty for none.
     */
    private static String manager(String name, String triggers, String restartLoopProtection) {
        return "<resource-manager><name>" + name + "</name><file-open><name>" + name + "Files</name>" + triggers
                + "</file-open>" + restartLoopProtection + "</resource-manager>";
    }

    private static String trigger(String name, long value, String action) {
        return "<trigger><name>" + name + "</name><value>" + value + "</value><action>" + action + "</action></trigger>";
    }

    private String run(String command) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        server.command(command, new PrintStream(out, true, StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Looks the partition's runtime MBean up by name on the running server's runtime.
     */
    private static PartitionRuntimeMBean runtime(String partition) {
        return ManagementService.getRuntimeAccess(null).getServerRuntime().lookupPartitionRuntime(partition);
    }

    private static ResourceRuntimeMBean fileOpen(String partition) {
        // Index 0 is the file-open resource, the only resource the three-argument manager()
        // defines.
        return runtime(partition).getResourceManagerRuntime().getResourceRuntimes()[0];
    }

    /** A resource manager with a retained-heap (MB) or CPU-utilization resource, its triggers and fair share. */
    private static String manager(String name, String type, String triggers, long fairShare) {
        // Any type other than HeapRetained gives a CPU-utilization resource. Names derive from the
        // manager: e.g. R6SmallRM with HeapRetained yields resource R6SmallRMHeapRetained and
        // constraint R6SmallRMShare, the name that show prints later.
        String element = type.equals("HeapRetained") ? "heap-retained" : "cpu-utilization";
        return "<resource-manager><name>" + name + "</name><" + element + "><name>" + name + type + "</name>" + triggers
                + "<fair-share-constraint><name>" + name + "Share</name><value>" + fairShare + "</value></fair-share-constraint></"
                + element + "></resource-manager>";
    }

    /** The README's start in a JVM of its own with these options (RCM's settings); commands go to its input. */
    private final class Started implements AutoCloseable {
        private final Process process;
        /**
         * Appended to by the reader thread while the test thread reads it, hence the synchronized
         * StringBuffer.
         */
        private final StringBuffer output = new StringBuffer();

        Started(String domainContent, String... options) throws Exception {
            Path config = dir.resolve("config.xml");
            Files.writeString(config, "<domain><name>test</name>" + domainContent + "</domain>");
            // The child runs with the same java binary and class path as the test JVM.
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path")));
            // The options go before the main class, so they reach the JVM as -D and -X settings
            // rather than as program arguments.
            command.addAll(List.of(options));
            command.addAll(List.of("weblogic.Server", config.toString()));
            // Standard error is merged in, so exceptions the child prints land in output as well.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Drains the child's output line by line into output; without a reader the child could
            // block once the pipe fills.
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                    .lines().forEach(line -> output.append(line).append('\n')));
            // A daemon thread never keeps the test JVM alive after the child ends.
            reader.setDaemon(true);
            reader.start();
        }

        void send(String line) throws Exception {
            // Each command is one line; flushing hands it to the child at once instead of leaving
            // it in a buffer.
            process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().flush();
        }

        boolean printed(String text) {
            return output.indexOf(text) >= 0;
        }

        @Override
        public void close() throws Exception {
            // quit asks the child to stop; after 10 s it is killed, so a hung child cannot outlive
            // the test.
            send("quit");
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Waits ten seconds by default.
        await(what, 10, condition);
    }

    private static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms, 20 times per second, e.g. 3 s gives 60 tries; the final assertTrue
        // checks the condition once more and fails with what.
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    @Test
    void r1BootAndStop() throws Exception {
        boot(partition("R1", manager("R1RM", trigger("R1Notify", 5, "notify"), "")));
        assertEquals(State.RUNNING, runtime("R1").getInternalState());
        // The resource domain is looked up by resource type and partition name joined by #$#.
        assertNotNull(ResourceDomainWrapperFactory.lookup("FileOpen#$#R1"));
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("The Resource Consumption Management service has started."));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // quit makes command return false and print Server stopped; server is cleared so that
        // stop() does not shut it down twice.
        assertFalse(server.command("quit", new PrintStream(out, true, StandardCharsets.UTF_8)));
        server = null;
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Server stopped"));
        assertNull(ResourceDomainWrapperFactory.lookup("FileOpen#$#R1"), "the partition's resource domain is gone");
    }

    @Test
    void r2PartitionStartAndStopApplyAndRemoveTheResourceManager() throws Exception {
        // R2Own defines its own manager, and R2Ref refers to one in resource-management; both must
        // behave the same through stop and start.
        boot(partition("R2Own", manager("R2OwnRM", trigger("R2OwnFail", 1, "fail"), ""))
                + partition("R2Ref", "<resource-manager-ref>R2SharedRM</resource-manager-ref>")
                + "<resource-management>" + manager("R2SharedRM", trigger("R2SharedFail", 1, "fail"), "") + "</resource-management>");
        for (String[] p : new String[][] {{"R2Own", "R2OwnRM"}, {"R2Ref", "R2SharedRM"}}) {
            assertEquals(p[1], runtime(p[0]).getResourceManagerRuntime().getName());
            // fail with value 1 lets one file open and refuses the second.
            assertTrue(run("open " + p[0] + " 2").contains("refused"), "the trigger is enforced");

            assertTrue(run("stop " + p[0]).contains("is SHUTDOWN"));
            // Stopping removes both the manager runtime and the resource domain.
            assertNull(runtime(p[0]).getResourceManagerRuntime());
            assertNull(ResourceDomainWrapperFactory.lookup("FileOpen#$#" + p[0]));

            assertTrue(run("start " + p[0]).contains("is RUNNING"));
            assertEquals(p[1], runtime(p[0]).getResourceManagerRuntime().getName());
            // After start the trigger applies again, so one of the two opens is refused.
            String opened = run("open " + p[0] + " 2");
            assertTrue(opened.contains("refused") && opened.contains("1 file(s) opened"), opened);
        }
    }

    @Test
    void r3FileOpenTriggers() throws Exception {
        // Restart after 1 s, with at most 1 restart within 600 s; a second restart in that window
        // turns into a shutdown.
        String loopProtection = "<restart-loop-protection><name>R3Loop</name>"
                + "<restart-loop-protection-enabled>true</restart-loop-protection-enabled><restart-delay>1</restart-delay>"
                + "<max-restart-allowed>1</max-restart-allowed><max-restart-allowed-interval>600</max-restart-allowed-interval>"
                + "</restart-loop-protection>";
        // R3Limits has notify past 1, slow past 2 and fail past 3, so 4 opens give 3 files and a
        // refusal. R3Down shuts down past 1, and R3Again restarts past 1 under the loop
        // protection.
        boot(partition("R3Limits", manager("R3LimitsRM", trigger("N", 1, "notify") + trigger("S", 2, "slow") + trigger("F", 3, "fail"), ""))
                + partition("R3Down", manager("R3DownRM", trigger("D", 1, "shutdown"), ""))
                + partition("R3Again", manager("R3AgainRM", trigger("A", 1, "restart"), loopProtection)));

        // notify logs, slow slows down, fail refuses past its value
        String opened = run("open R3Limits 4");
        assertTrue(opened.contains("refused") && opened.contains("3 file(s) opened"), opened);
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("Notifying Quota Reached For Partition=R3Limits"));
        // The slow action shows as a positive slow-down extent in the work manager, and show
        // prints the same value.
        int extent = WorkManagerControl.getInstance().getSlowDownExtent("R3Limits");
        assertTrue(extent > 0);
        assertTrue(run("show R3Limits").contains("slow-down extent " + extent));
        // Closing 2 of 3 files leaves usage 1, below slow's value of 2, so the extent returns to
        // 0.
        run("close R3Limits 2");
        assertEquals(0, WorkManagerControl.getInstance().getSlowDownExtent("R3Limits"), "slow withdrawn below its value");

        // shutdown halts the partition and removes its policies
        assertTrue(run("open R3Down 2").contains("refused"));
        // The shutdown happens asynchronously, so the state is polled.
        await("R3Down shut down", () -> runtime("R3Down").getInternalState() == State.SHUTDOWN);
        assertNull(ResourceDomainWrapperFactory.lookup("FileOpen#$#R3Down"));
        assertTrue(run("open R3Down 1").contains("is SHUTDOWN"));

        // restart restarts after the delay with the policies applied again ...
        Object before = ResourceDomainWrapperFactory.lookup("FileOpen#$#R3Again");
        // The reference taken beforehand lets the await tell a new resource domain from the old
        // one.
        assertTrue(run("open R3Again 2").contains("refused"));
        await("R3Again restarted", () -> runtime("R3Again").getInternalState() == State.RUNNING
                && ResourceDomainWrapperFactory.lookup("FileOpen#$#R3Again") != null
                && ResourceDomainWrapperFactory.lookup("FileOpen#$#R3Again") != before);
        assertNotSame(before, ResourceDomainWrapperFactory.lookup("FileOpen#$#R3Again"));
        // ... and past MaxRestartAllowed within the interval it becomes a shutdown
        assertTrue(run("open R3Again 2").contains("refused"));
        await("R3Again shut down", () -> runtime("R3Again").getInternalState() == State.SHUTDOWN);
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("converting restart action to shutdown action=R3Again"));
    }

    @Test
    void r8RuntimeMBeansShowUsageActivationAndHistory() throws Exception {
        boot(partition("R8", manager("R8RM", trigger("R8Notify", 1, "notify") + trigger("R8Fail", 2, "fail"), "")));
        // Notify fires past 1 and fail past 2, so 3 opens leave usage 2 and the third is refused.
        run("open R8 3");
        assertEquals(2, fileOpen("R8").getUsage());
        TriggerRuntimeMBean notify = fileOpen("R8").lookupTriggerRuntime("R8Notify");
        TriggerRuntimeMBean failing = fileOpen("R8").lookupTriggerRuntime("R8Fail");
        assertTrue(notify.isActivated() && failing.isActivated());
        assertNotNull(failing.getLastTimeExecuted());
        RecourseActionEventVBean executed = notify.getRecourseActionEventsHistory()[0];
        assertEquals("notify", executed.getAction());
        assertTrue(executed.isActive() && executed.isActionSuccessful());
        // The notify event records usage 2, the first usage past its value of 1.
        assertEquals(2, executed.getUsage());

        // Closing both files drops usage to 0 and withdraws notify, which adds a second history
        // entry.
        run("close R8 2");
        assertFalse(notify.isActivated());
        assertEquals(2, notify.getRecourseActionEventsHistory().length);
        String shown = run("show R8");
        assertTrue(shown.contains("usage 0") && shown.contains("notify withdrawn at usage 0"), shown);
    }

    @Test
    void r9DiagnosticImageForAllAndOnePartition() throws Exception {
        boot(partition("R9A", manager("R9ARM", trigger("R9ANotify", 5, "notify"), ""))
                + partition("R9B", manager("R9BRM", trigger("R9BNotify", 5, "notify"), "")));
        run("open R9A 2");
        // Without an argument, image covers every partition, here in the order R9A, R9B.
        assertEquals(List.of("R9A", "R9B"), partitions(image(run("image"))));
        Document one = image(run("image R9A"));
        assertEquals(List.of("R9A"), partitions(one));
        Element resource = (Element) one.getElementsByTagName("resource").item(0);
        assertEquals("FileOpen", resource.getAttribute("resource-type"));
        // Two files were opened on R9A, below its notify value of 5.
        assertEquals("2", resource.getAttribute("current-usage"));
        assertEquals("R9ANotify", ((Element) resource.getElementsByTagName("trigger-runtime").item(0)).getAttribute("name"));
    }

    /** The RCM part of a diagnostic image the image command wrote (the image file itself is deleted). */
    private static Document image(String output) throws Exception {
        // The XML starts at the first <?xml; fail ends the test when there is none.
        int start = output.indexOf("<?xml");
        if (start < 0) {
            fail("no image in: " + output);
        }
        // The path sits between "written to " (11 characters) and the first newline, so the
        // command's first line must carry it; the file is deleted so that dir holds no image.
        Files.delete(Path.of(output.substring(output.indexOf("written to ") + 11, output.indexOf('\n')).trim()));
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(output.substring(start).getBytes(StandardCharsets.UTF_8)));
    }

    private static List<String> partitions(Document image) {
        List<String> names = new ArrayList<>();
        // getElementsByTagName walks the document in order, so names keep the image's order.
        NodeList partitions = image.getElementsByTagName("partition");
        for (int i = 0; i < partitions.getLength(); i++) {
            names.add(((Element) partitions.item(i)).getAttribute("name"));
        }
        return names;
    }

    @Test
    void r4HeapRetainedTriggers() throws Exception {
        // R4 has notify past 20 MB, slow past 40 MB and fair share 50; R4Down shuts down past 20
        // MB. The 200 ms SlowWithdrawPollPeriod is one of RCM's settings read once at start, hence
        // the child JVM.
        try (Started server = new Started(partition("R4", manager("R4RM", "HeapRetained", trigger("N", 20, "notify")
                + trigger("S", 40, "slow"), 50)) + partition("R4Down", manager("R4DownRM", "HeapRetained", trigger("D", 20, "shutdown"), 50)),
                "-Dweblogic.rcm.SlowWithdrawPollPeriod=200")) {
            // hold adds to what is already held: 30 MB passes notify, and another 20 MB makes 50
            // and passes slow.
            server.send("hold R4 30");
            await("notified", () -> server.printed("Notifying Quota Reached For Partition=R4}"));
            server.send("hold R4 20");
            await("slowed", () -> server.printed("Slow Action Quota Reached For Partition=R4}"));
            server.send("show R4");
            await("shown", () -> server.printed("50 MB of heap held, slow-down extent 9") && server.printed("usage 50")
                    && server.printed("notify executed at usage 20") && server.printed("slow executed at usage"));

            // Freeing 40 of 50 MB leaves 10, below both values, so both actions are withdrawn at
            // usage 10.
            server.send("free R4 40");
            await("notify withdrawn", () -> server.printed("Notifying Action withdraw For Partition=R4}"));
            await("slow withdrawn", () -> server.printed("Partition R4 sped up by 9, slow-down extent now 0"));
            server.send("show R4");
            await("history shown", () -> server.printed("slow withdrawn at usage 10"));
            assertTrue(server.printed("notify withdrawn at usage 10"));

            server.send("hold R4Down 30");
            await("R4Down shut down", () -> server.printed("<Partition> R4Down is SHUTDOWN"));
            // Both commands are mistakes: R4Down is already shut down, and hold needs a positive
            // amount.
            server.send("hold R4Down 1");
            server.send("hold R4");
            await("mistakes", () -> server.printed("Error: Partition R4Down is SHUTDOWN") && server.printed("Error: hold needs a positive number of MB"));
        }
    }

    @Test
    void r5CpuUtilizationTriggers() throws Exception {
        // RCM's CPU settings are read once at start, so they go to a child JVM as system
        // properties.
        try (Started server = new Started(partition("R5", manager("R5RM", "CpuUtilization", trigger("R5Notify", 30, "notify"), 50)),
                "-Dweblogic.rcm.NotificationsRequired=1", "-Dweblogic.rcm.SamplingCycles=1", "-Dweblogic.rcm.MaxAvailableCpu=50")) {
            // spin takes seconds, so "x" is rejected with an Error; 9 s of spinning is expected to
            // pass the notify value of 30, and the notify is withdrawn after the spinning ends.
            server.send("spin R5 9");
            server.send("spin R5 x");
            await("notified", 13, () -> server.printed("Notifying Quota Reached For Partition=R5}"));
            server.send("show R5");
            await("shown", () -> server.printed("Trigger R5Notify: activated true") && server.printed("notify executed at usage"));
            assertTrue(server.printed("Error: spin needs a positive number of seconds"));
            await("withdrawn", 12, () -> server.printed("Notifying Action withdraw For Partition=R5}"));
        }
    }

    @Test
    void r6FairShareSlowsThePartitionAboveItsShare() throws Exception {
        // 300 MB of heap: fair shares of 80 and 20 give R6Big 216 MB and R6Small 54 MB
        try (Started server = new Started(partition("R6Big", manager("R6BigRM", "HeapRetained", "", 80))
                + partition("R6Small", manager("R6SmallRM", "HeapRetained", "", 20)), "-Xmx300m",
                "-Dweblogic.rcm.SlowWithdrawPollPeriod=200")) {
            // Both partitions hold 70 MB: above R6Small's 54 MB share but below R6Big's 216 MB, so
            // only R6Small slows.
            server.send("hold R6Big 70");
            server.send("hold R6Small 70");
            await("R6Small slowed", () -> server.printed("Slow Action Quota Reached For Partition=R6Small}"));
            server.send("show R6Small");
            await("shown", () -> server.printed("Fair share R6SmallRMShare: activated true")
                    && server.printed("R6Small: RUNNING, 0 open file(s), 70 MB of heap held, slow-down extent "));
            assertTrue(server.printed("<WorkManager> Partition R6Small slowed down by") && !server.printed("Partition R6Big slowed"));
            // Down to 10 MB, below its share, so R6Small speeds up and its fair share deactivates.
            server.send("free R6Small 60");
            await("R6Small sped up", () -> server.printed("<WorkManager> Partition R6Small sped up by"));
            server.send("show R6Small");
            await("shown", () -> server.printed("Fair share R6SmallRMShare: activated false"));
        }
    }

    @Test
    void r11SystemWorkIsAccountedToThePartitionsSystemContext() throws Exception {
        try (Started server = new Started(partition("R11", manager("R11RM", trigger("R11Notify", 5, "notify"), "")),
                "-Dweblogic.rcm.SystemAccountingEnabled=true", "-Dweblogic.rcm.SystemAccountingPollingInterval=1", "-Dweblogic.debug.DebugRCM=true")) {
            // The debug meter line for the R11-system context shows 0 CPU before any system work.
            await("system context polled", () -> server.printed("[METER-VALUES] [R11-system] [thread.cpu] [0]"));
            server.send("restart R11");
            await("restarted", () -> server.printed("Partition R11 is RUNNING"));
            // Only output after the restart counts; the pattern wants a value starting with 1 to
            // 9, i.e. CPU charged to the system context, and (?s) lets .* cross lines.
            int from = server.output.indexOf("Partition R11 is RUNNING");
            await("system work accounted", () -> server.output.substring(from).matches("(?s).*\\[METER-VALUES\\] \\[R11-system\\] \\[thread\\.cpu\\] \\[[1-9].*"));
        }
    }

    @Test
    void heapTriggerChangedFromSlowToNotifyWithdrawsAtOnce() throws Exception {
        // Boots in-process with a slow trigger at 20 MB, then activates a copy where that
        // trigger's action is notify.
        String slow = partition("HeapEdit", manager("HeapEditRM", "HeapRetained", trigger("HeapEditT", 20, "slow"), 50));
        boot(slow);
        Path edited = Files.writeString(dir.resolve("edited.xml"),
                "<domain><name>test</name>" + slow.replace("<action>slow<", "<action>notify<") + "</domain>");
        assertTrue(run("activate " + edited).contains("Activated"));
        run("hold HeapEdit 30");
        await("notified", () -> log.toString(StandardCharsets.UTF_8).contains("Notifying Quota Reached For Partition=HeapEdit}"));
        // Holding 30 and freeing 25 leaves 5 MB, below 20, and the withdrawal must show within 3
        // s.
        run("free HeapEdit 25");
        await("notify withdrawn", 3, () -> run("show HeapEdit").contains("notify withdrawn at usage"));
    }

    @Test
    void failedRestartIsReportedWithDebugOff() throws Exception {
        // A 3 s restart delay leaves time to activate a domain without Gone before the restart
        // runs.
        String loopProtection = "<restart-loop-protection><name>GoneLoop</name>"
                + "<restart-loop-protection-enabled>true</restart-loop-protection-enabled><restart-delay>3</restart-delay>"
                + "<max-restart-allowed>1</max-restart-allowed><max-restart-allowed-interval>600</max-restart-allowed-interval>"
                + "</restart-loop-protection>";
        // Runs in a child JVM without -Dweblogic.debug.DebugRCM, so the failure report must appear
        // without debug output.
        try (Started server = new Started(partition("Gone", manager("GoneRM", trigger("GoneRestart", 1, "restart"), loopProtection)))) {
            server.send("open Gone 2");
            await("restarting", () -> server.printed("<Partition> Gone restarts in"));
            // The edited domain has no partitions, so the pending restart of Gone fails and has to
            // be reported.
            server.send("activate " + Files.writeString(dir.resolve("edited.xml"), "<domain><name>test</name></domain>"));
            await("restart failure reported", () -> server.printed("Restart operation Failed for partition [Gone]"));
        }
    }

    @Test
    void r7MovingToAResourceManagerWithHeapShutdownAndFairShareAppliesThem() throws Exception {
        // MoveFrom has a heap notify at 100 MB and no fair share; MoveTo adds a shutdown at 20 MB
        // and a fair share of 50.
        String from = "<resource-manager><name>MoveFrom</name><heap-retained><name>MoveFromHeap</name>"
                + trigger("MoveFromNotify", 100, "notify") + "</heap-retained></resource-manager>";
        String domain = "<resource-management>" + from + manager("MoveTo", "HeapRetained", trigger("MoveToDown", 20, "shutdown"), 50)
                + "</resource-management>";
        // The same domain, with Mover referring to MoveTo instead of MoveFrom.
        Path moved = Files.writeString(dir.resolve("moved.xml"), "<domain><name>test</name>"
                + partition("Mover", "<resource-manager-ref>MoveTo</resource-manager-ref>") + domain + "</domain>");
        try (Started server = new Started(partition("Mover", "<resource-manager-ref>MoveFrom</resource-manager-ref>") + domain)) {
            server.send("activate " + moved);
            await("activated", () -> server.printed("Activated " + moved));
            // 30 MB passes MoveTo's shutdown value, which only applies if the move took effect.
            server.send("hold Mover 30");
            await("Mover shut down by MoveTo's trigger", () -> server.printed("<Partition> Mover is SHUTDOWN"));
            // The move must not print a NullPointerException along the way.
            assertFalse(server.printed("NullPointerException"));
        }
    }

    @Test
    void r7ChangedAndRemovedHeapShutdownTriggersNoLongerNarrowTheFairShareMargin() throws Exception {
        String down = trigger("Down", 55, "shutdown");
        // Rest takes 60 of the 100 share units, leaving Raised and Dropped 20 each.
        String others = partition("Rest", manager("RestRM", "HeapRetained", "", 60));
        // In the edit, Raised's shutdown value rises to 100 MB and Dropped loses its trigger.
        Path edited = Files.writeString(dir.resolve("edited.xml"), "<domain><name>test</name>"
                + partition("Raised", manager("RaisedRM", "HeapRetained", trigger("Down", 100, "shutdown"), 20))
                + partition("Dropped", manager("DroppedRM", "HeapRetained", "", 20)) + others + "</domain>");
        try (Started server = new Started(partition("Raised", manager("RaisedRM", "HeapRetained", down, 20))
                + partition("Dropped", manager("DroppedRM", "HeapRetained", down, 20)) + others, "-Xmx300m",
                "-Dweblogic.rcm.SlowWithdrawPollPeriod=200")) {
            server.send("activate " + edited);
            await("activated", () -> server.printed("Activated " + edited));
            // a fair share of 54 MB: with the shutdown trigger at 55 MB, 49 MB or more would slow down by 6 to 9
            for (String partition : List.of("Raised", "Dropped")) {
                server.send("hold " + partition + " 55");
                await(partition + " slowed", () -> server.printed("Partition " + partition + " slowed down by"));
                // An extent below 6 shows the old 55 MB trigger no longer narrows the margin; the
                // whole output serves as the failure message.
                assertTrue(slowDownExtent(server, partition) < 6, server.output.toString());
            }
        }
    }

    @Test
    void r6FairShareSlowsDownOnAHeapOfManyGigabytes() throws Exception {
        // 128 GB of heap: fair shares of 1 and 1000 give Tiny 118 MB
        try (Started server = new Started(partition("Tiny", manager("TinyRM", "HeapRetained", "", 1))
                + partition("Huge", manager("HugeRM", "HeapRetained", "", 1000)), "-Xmx128g", "-Dweblogic.rcm.SlowWithdrawPollPeriod=200")) {
            // 130 MB is above Tiny's 118 MB share.
            server.send("hold Tiny 130");
            await("Tiny slowed", () -> server.printed("<WorkManager> Partition Tiny slowed down by"));
        }
    }

    /** The highest slow-down extent of the partition so far. */
    private static int slowDownExtent(Started server, String partition) {
        // Scans the whole output on each call, since the extent can change several times.
        Matcher slowed = Pattern.compile("Partition " + partition + " slowed down by \\d+, slow-down extent now (\\d+)").matcher(server.output);
        int extent = 0;
        // E.g. lines ending "now 3" and "now 5" give 5; no match leaves 0.
        while (slowed.find()) {
            extent = Math.max(extent, Integer.parseInt(slowed.group(1)));
        }
        return extent;
    }
}
