package com.oracle.weblogic.lifecycle.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import weblogic.Server;

/**
 * What the lifecycle job tests share: the stand-in server booted with a copy of the example config.xml on other
 * ports, and its commands as a user types them.
 */
public abstract class LifecycleServerTest {

    @TempDir
    protected Path dir;
    protected Server server;

    /** Boots the server with the example config.xml, each text {@code replacements[i]} replaced by the next; returns it. */
    protected String startServer(String... replacements) throws Exception {
        String config = Files.readString(Path.of("src/main/resources/config.xml"));
        // The replacements come in pairs of old text and new text; an odd count throws
        // ArrayIndexOutOfBoundsException on the last one.
        for (int i = 0; i < replacements.length; i += 2) {
            // Every occurrence is replaced, so the old text must match only the places meant.
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(dir.resolve("config.xml"), config);
        server = Server.start(dir.resolve("config.xml").toFile());
        return config;
    }

    @AfterEach
    void stop() {
        // Assumes every test started the server; otherwise server is null here.
        server.shutdown();
    }

    protected static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket is closed on return, so the server can bind the port, but nothing
            // reserves it.
            return socket.getLocalPort();
        }
    }

    protected String run(String line) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        server.command(line, new PrintStream(out, true, StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    protected static void expect(String output, String... parts) {
        for (String part : parts) {
            assertTrue(output.contains(part), () -> "No \"" + part + "\" in:\n" + output);
        }
    }
}
