/*
 * Boots the server in-process from a generated config.xml with one partition whose resource
 * manager limits open files. It then activates an edited copy and checks, through open and show,
 * that RCM either takes over the new triggers or rejects the change and keeps the running values.
 * Each test sets server, and stop() shuts it down afterwards.
 */
package com.oracle.weblogic.rcm.framework;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weblogic.Server;

/**
 * R7: an edited config.xml activated while the server runs; RCM follows it or rejects it.
 */
class RCMConfigurationUpdateTest {

    @TempDir
    Path dir;

    private Server server;

    /**
     * server stays null when a test fails before Server.start returns, so there is nothing to shut
     * down.
     */
    @AfterEach
    void stop() {
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * Domain test with one partition whose resource manager <partition>RM holds a file-open
     * resource <partition>Files with the given triggers.
     */
    private static String config(String partition, String triggers) {
        return "<domain><name>test</name><partition><name>" + partition + "</name><resource-manager><name>" + partition
                + "RM</name><file-open><name>" + partition + "Files</name>" + triggers + "</file-open></resource-manager></partition></domain>";
    }

    private static String trigger(String name, long value, String action) {
        return "<trigger><name>" + name + "</name><value>" + value + "</value><action>" + action + "</action></trigger>";
    }

    private Path write(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content);
    }

    /**
     * Runs one server command and returns what it printed to its own stream.
     */
    private String run(String command) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        server.command(command, new PrintStream(out, true, StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void r7RaisedAndAddedTriggersTakeEffect() throws Exception {
        server = Server.start(write("config.xml", config("R7", trigger("R7Slow", 1, "slow") + trigger("R7Fail", 2, "fail"))).toFile());
        Path edited = write("edited.xml", config("R7", trigger("R7Slow", 2, "slow") + trigger("R7Fail", 3, "fail")
                + trigger("R7Notify", 1, "notify")));
        assertTrue(run("activate " + edited).contains("Activated"));

        // After the edit, notify fires past 1, slow past 2 and fail past 3, so of 4 opens 3
        // succeed, slow acts at usage 3 and fail at usage 4; under the first values fail would
        // have stopped at 2.
        assertTrue(run("open R7 4").contains("3 file(s) opened"));
        String show = run("show R7");
        assertTrue(show.contains("Trigger R7Notify: activated true"), show);
        assertTrue(show.contains("slow executed at usage 3") && show.contains("fail executed at usage 4"), show);
    }

    @Test
    void r7RejectedChangeLeavesTheRunningConfiguration() throws Exception {
        server = Server.start(write("config.xml", config("R7R", trigger("R7RShutdown", 5, "shutdown"))).toFile());
        run("open R7R 3");
        Path edited = write("edited.xml", config("R7R", trigger("R7RShutdown", 2, "shutdown")));
        // Three files are open when the shutdown value is to drop from 5 to 2.
        assertTrue(run("activate " + edited).contains("Activation rejected"));
        // Two more opens reach 5 open without a shutdown, so the value 5 still holds.
        assertTrue(run("open R7R 2").contains("2 file(s) opened, 5 open"));
        // A file that does not exist is reported as an Error and leaves the server running.
        assertTrue(run("activate " + dir.resolve("missing.xml")).startsWith("Error: "));
    }
}
