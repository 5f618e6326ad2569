package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import com.sun.kvem.environment.ProfileEnvironment;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Optional;
import javax.swing.JTextField;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Run, Debug, memory monitor, Run via OTA and -run, through the main window. */
public class EmulatorRunTest {
    private static File project;

    @BeforeClass
    public static void createProject() {
        project = newProject("RunDemo", "demo", "Hello");
    }

    @After
    public void endEmulators() {
        ProfileEnvironment.setSynchronousMode(false);
        ProcessHandle.current().descendants().filter(EmulatorRunTest::isEmulator).forEach(p -> {
            p.destroy();
            p.onExit().join();
        });
    }

    private static boolean isEmulator(ProcessHandle p) {
        return p.info().commandLine().orElse("").contains("org.microemu.app.Main");
    }

    @Test
    public void runShowsMidletAndItsOutput() {
        action("run");
        waitForConsole("Running demo.Hello on device", 90000);
        waitForConsole("Loading MIDlet class demo/Hello", 60000);
    }

    @Test
    public void memoryMonitorReportsHeap() {
        System.setProperty("kvem.memory.monitor.enable", "true");
        try {
            action("run");
            waitForConsole("[gc", 90000);
        } finally {
            System.clearProperty("kvem.memory.monitor.enable");
        }
    }

    @Test
    public void debugListensOnChosenPort() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        action("debug");
        Window dialog = waitForWindow("Debug", 10000);
        onEdt(() -> find(dialog, JTextField.class, "port").setText(String.valueOf(port)));
        click(dialog, "OK");
        waitForConsole("address: " + port, 90000);
        try (Socket s = new Socket("localhost", port)) {
            s.getOutputStream().write("JDWP-Handshake".getBytes("US-ASCII"));
            byte[] reply = new byte[14];
            new DataInputStream(s.getInputStream()).readFully(reply);
            assertEquals("JDWP-Handshake", new String(reply, "US-ASCII"));
        }
        waitForConsole("Loading MIDlet class demo/Hello", 60000);
    }

    @Test
    public void runViaOtaServesJadAndJar() {
        action("runOTA");
        waitForConsole("GET /RunDemo/bin/RunDemo.html 200", 90000);
        waitForConsole("GET /RunDemo/bin/RunDemo.jad 200", 60000);
        waitForConsole("GET /RunDemo/bin/RunDemo.jar 200", 60000);
    }

    @Test
    public void runJadReturnsEmulatorExitCode() throws Exception {
        action("clear");
        action("deploy");
        waitForConsole("Build complete", 90000);
        int[] rc = { -1 };
        Thread start = new Thread(() -> rc[0] = window().run(
                new String[] { "-run", new File(project, "bin/RunDemo.jad").getPath() }));
        start.start();
        Optional<ProcessHandle> emulator = Optional.empty();
        for (int i = 0; i < 300 && !emulator.isPresent(); i++, sleep(100))
            emulator = ProcessHandle.current().descendants().filter(EmulatorRunTest::isEmulator).findFirst();
        emulator.get().destroy();
        start.join(30000);
        assertEquals(143, rc[0]);
    }

    @Test
    public void jadWithoutMidletIsTold() throws Exception {
        File jad = File.createTempFile("nomidlet", ".jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: NoMidlet\nMIDlet-Version: 1.0\nMIDlet-Jar-URL: NoMidlet.jar\n");
        }
        assertEquals(1, window().run(new String[] { "-run", jad.getPath() }));
        waitForConsole("has no MIDlet-1 entry", 10000);
        jad.delete();
    }
}
