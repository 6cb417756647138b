package com.oracle.weblogic.rcm.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.oracle.weblogic.rcm.ResourceDomainWrapperFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
 * Partition names differ between tests, since RCM's services are JVM-wide singletons.
 */
class RCMServerTest {

    @TempDir
    Path dir;

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private Server server;

    @BeforeEach
    void captureLog() {
        systemOut = System.out;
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

    private static PartitionRuntimeMBean runtime(String partition) {
        return ManagementService.getRuntimeAccess(null).getServerRuntime().lookupPartitionRuntime(partition);
    }

    private static ResourceRuntimeMBean fileOpen(String partition) {
        return runtime(partition).getResourceManagerRuntime().getResourceRuntimes()[0];
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    @Test
    void r1BootAndStop() throws Exception {
        boot(partition("R1", manager("R1RM", trigger("R1Notify", 5, "notify"), "")));
        assertEquals(State.RUNNING, runtime("R1").getInternalState());
        assertNotNull(ResourceDomainWrapperFactory.lookup("FileOpen#$#R1"));
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("The Resource Consumption Management service has started."));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertFalse(server.command("quit", new PrintStream(out, true, StandardCharsets.UTF_8)));
        server = null;
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Server stopped"));
        assertNull(ResourceDomainWrapperFactory.lookup("FileOpen#$#R1"), "the partition's resource domain is gone");
    }

    @Test
    void r2PartitionStartAndStopApplyAndRemoveTheResourceManager() throws Exception {
        boot(partition("R2Own", manager("R2OwnRM", trigger("R2OwnFail", 1, "fail"), ""))
                + partition("R2Ref", "<resource-manager-ref>R2SharedRM</resource-manager-ref>")
                + "<resource-management>" + manager("R2SharedRM", trigger("R2SharedFail", 1, "fail"), "") + "</resource-management>");
        for (String[] p : new String[][] {{"R2Own", "R2OwnRM"}, {"R2Ref", "R2SharedRM"}}) {
            assertEquals(p[1], runtime(p[0]).getResourceManagerRuntime().getName());
            assertTrue(run("open " + p[0] + " 2").contains("refused"), "the trigger is enforced");

            assertTrue(run("stop " + p[0]).contains("is SHUTDOWN"));
            assertNull(runtime(p[0]).getResourceManagerRuntime());
            assertNull(ResourceDomainWrapperFactory.lookup("FileOpen#$#" + p[0]));

            assertTrue(run("start " + p[0]).contains("is RUNNING"));
            assertEquals(p[1], runtime(p[0]).getResourceManagerRuntime().getName());
            String opened = run("open " + p[0] + " 2");
            assertTrue(opened.contains("refused") && opened.contains("1 file(s) opened"), opened);
        }
    }

    @Test
    void r3FileOpenTriggers() throws Exception {
        String loopProtection = "<restart-loop-protection><name>R3Loop</name>"
                + "<restart-loop-protection-enabled>true</restart-loop-protection-enabled><restart-delay>1</restart-delay>"
                + "<max-restart-allowed>1</max-restart-allowed><max-restart-allowed-interval>600</max-restart-allowed-interval>"
                + "</restart-loop-protection>";
        boot(partition("R3Limits", manager("R3LimitsRM", trigger("N", 1, "notify") + trigger("S", 2, "slow") + trigger("F", 3, "fail"), ""))
                + partition("R3Down", manager("R3DownRM", trigger("D", 1, "shutdown"), ""))
                + partition("R3Again", manager("R3AgainRM", trigger("A", 1, "restart"), loopProtection)));

        // notify logs, slow slows down, fail refuses past its value
        String opened = run("open R3Limits 4");
        assertTrue(opened.contains("refused") && opened.contains("3 file(s) opened"), opened);
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("Notifying Quota Reached For Partition=R3Limits"));
        int extent = WorkManagerControl.getInstance().getSlowDownExtent("R3Limits");
        assertTrue(extent > 0);
        assertTrue(run("show R3Limits").contains("slow-down extent " + extent));
        run("close R3Limits 2");
        assertEquals(0, WorkManagerControl.getInstance().getSlowDownExtent("R3Limits"), "slow withdrawn below its value");

        // shutdown halts the partition and removes its policies
        assertTrue(run("open R3Down 2").contains("refused"));
        await("R3Down shut down", () -> runtime("R3Down").getInternalState() == State.SHUTDOWN);
        assertNull(ResourceDomainWrapperFactory.lookup("FileOpen#$#R3Down"));
        assertTrue(run("open R3Down 1").contains("is SHUTDOWN"));

        // restart restarts after the delay with the policies applied again ...
        Object before = ResourceDomainWrapperFactory.lookup("FileOpen#$#R3Again");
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
        run("open R8 3");
        assertEquals(2, fileOpen("R8").getUsage());
        TriggerRuntimeMBean notify = fileOpen("R8").lookupTriggerRuntime("R8Notify");
        TriggerRuntimeMBean failing = fileOpen("R8").lookupTriggerRuntime("R8Fail");
        assertTrue(notify.isActivated() && failing.isActivated());
        assertNotNull(failing.getLastTimeExecuted());
        RecourseActionEventVBean executed = notify.getRecourseActionEventsHistory()[0];
        assertEquals("notify", executed.getAction());
        assertTrue(executed.isActive() && executed.isActionSuccessful());
        assertEquals(2, executed.getUsage());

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
        assertEquals(List.of("R9A", "R9B"), partitions(image(run("image"))));
        Document one = image(run("image R9A"));
        assertEquals(List.of("R9A"), partitions(one));
        Element resource = (Element) one.getElementsByTagName("resource").item(0);
        assertEquals("FileOpen", resource.getAttribute("resource-type"));
        assertEquals("2", resource.getAttribute("current-usage"));
        assertEquals("R9ANotify", ((Element) resource.getElementsByTagName("trigger-runtime").item(0)).getAttribute("name"));
    }

    /** The RCM part of a diagnostic image the image command wrote (the image file itself is deleted). */
    private static Document image(String output) throws Exception {
        int start = output.indexOf("<?xml");
        if (start < 0) {
            fail("no image in: " + output);
        }
        Files.delete(Path.of(output.substring(output.indexOf("written to ") + 11, output.indexOf('\n')).trim()));
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(output.substring(start).getBytes(StandardCharsets.UTF_8)));
    }

    private static List<String> partitions(Document image) {
        List<String> names = new ArrayList<>();
        NodeList partitions = image.getElementsByTagName("partition");
        for (int i = 0; i < partitions.getLength(); i++) {
            names.add(((Element) partitions.item(i)).getAttribute("name"));
        }
        return names;
    }
}
