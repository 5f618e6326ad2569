/*
 * Runs the project created once for the class through the window's Run, Debug and Run via OTA
 * actions, and through the -run argument of run(String[]). Each run is judged by console lines or
 * by the returned status. Emulators are found as descendant processes whose command line names
 * org.microemu.app.Main. After each test, synchronous mode is switched off and every such process
 * is destroyed and waited for.
 */
package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.kvem.environment.ProfileEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Optional;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Run, Debug, memory monitor, Run via OTA and -run, through the main window. */
public class EmulatorRunTest {
    /**
     * Shared by every test of the class; created once in createProject.
     */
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
        // A process whose command line cannot be read counts as a non-emulator, because orElse
        // gives an empty string.
        return p.info().commandLine().orElse("").contains("org.microemu.app.Main");
    }

    @Test
    public void runShowsMidletOnChosenDeviceAndItsOutput() {
        // Selects the LGCDMA device before Run; get() fails the test if no button has that
        // tooltip.
        onEdt(() -> all(find(window().getContentPane(), DevicesPanel.class, null), JToggleButton.class).stream()
                .filter(b -> "LGCDMA".equals(b.getToolTipText())).findFirst().get().doClick());
        action("run");
        waitForConsole("Running demo.Hello on device LGCDMA", 90000);
        waitForConsole("[--resizableDevice], [128], [160]", 60000);
        waitForConsole("Loading MIDlet class demo/Hello", 60000);
    }

    @Test
    public void runOffersEveryMidletOfTheSuite() throws Exception {
        File hello = new File(project, "src/demo/Hello.java"), jad = new File(project, "bin/RunDemo.jad");
        // The JAD's bytes are kept so the finally block can restore the single-MIDlet descriptor
        // for later tests.
        byte[] attributes = Files.readAllBytes(jad.toPath());
        // Second.java is Hello.java with every "Hello" replaced by "Second", giving a second
        // MIDlet class in package demo.
        Files.write(new File(project, "src/demo/Second.java").toPath(),
                new String(Files.readAllBytes(hello.toPath()), "UTF-8").replace("Hello", "Second").getBytes("UTF-8"));
        action("clear");
        action("build");
        waitForConsole("Build complete", 90000);
        // Appended once the build has completed; a MIDlet-n value is name, icon and class, here
        // with no icon. With two MIDlet entries, Run opens the MIDlet Suite chooser.
        Files.write(jad.toPath(), "MIDlet-2: Second, , demo.Second\n".getBytes(), StandardOpenOption.APPEND);
        try {
            action("run");
            Window chooser = waitForWindow("MIDlet Suite", 10000);
            onEdt(() -> find(chooser, JComboBox.class, null).setSelectedItem("Second"));
            click(chooser, "OK");
            waitForConsole("Running demo.Second on device", 90000);
            waitForConsole("Loading MIDlet class demo/Second", 60000);
        } finally {
            Files.write(jad.toPath(), attributes);
        }
    }

    @Test
    public void memoryMonitorSwitchedOnInPreferencesReportsHeap() {
        // The monitor is switched off again in finally, so later runs do not print heap output.
        preference("kvem.memory.monitor.enable", "true");
        try {
            action("run");
            waitForConsole("[gc", 90000);
        } finally {
            preference("kvem.memory.monitor.enable", "false");
        }
    }

    @Test
    public void debugWaitsForTheDebuggerOnChosenPort() throws Exception {
        // Binding port 0 lets the system pick a free port; it is closed at once so the emulator
        // can listen on it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        action("clear");
        action("debug");
        Window dialog = waitForWindow("Debug", 10000);
        onEdt(() -> find(dialog, JTextField.class, "port").setText(String.valueOf(port)));
        click(dialog, "OK");
        waitForConsole("address: " + port, 90000);
        // Attaches through JDI's dt_socket connector. The main thread must be suspended and the
        // MIDlet not yet loaded; loading must follow only after resume.
        AttachingConnector socket = Bootstrap.virtualMachineManager().attachingConnectors().stream()
                .filter(c -> c.transport().name().equals("dt_socket")).findFirst().get();
        Map<String, Connector.Argument> args = socket.defaultArguments();
        args.get("port").setValue(String.valueOf(port));
        VirtualMachine vm = socket.attach(args);
        assertTrue(vm.allThreads().stream().anyMatch(t -> t.name().equals("main") && t.isSuspended()));
        assertFalse(consoleText().contains("Loading MIDlet class"));
        vm.resume();
        vm.dispose();
        waitForConsole("Loading MIDlet class demo/Hello", 60000);
    }

    @Test
    public void runViaOtaServesJadAndJar() {
        action("runOTA");
        // Each request must show up in the console with status 200: the HTML page, the JAD and the
        // JAR.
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
        // run is called on its own thread while the test thread looks for the emulator process,
        // 300 polls of 100 ms at most.
        Thread start = new Thread(() -> rc[0] = window().run(
                new String[] { "-run", new File(project, "bin/RunDemo.jad").getPath() }));
        start.start();
        Optional<ProcessHandle> emulator = Optional.empty();
        for (int i = 0; i < 300 && !emulator.isPresent(); i++, sleep(100))
            emulator = ProcessHandle.current().descendants().filter(EmulatorRunTest::isEmulator).findFirst();
        emulator.get().destroy();
        start.join(30000);
        // destroy ends the emulator with SIGTERM on Unix-like systems, giving exit status 128 + 15
        // = 143, which run is expected to return.
        assertEquals(143, rc[0]);
    }

    @Test
    public void jadWithoutMidletIsTold() throws Exception {
        File jad = File.createTempFile("nomidlet", ".jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: NoMidlet\nMIDlet-Version: 1.0\nMIDlet-Jar-URL: NoMidlet.jar\n");
        }
        // A JAD without MIDlet-1 makes run return 1 and report the missing entry on the console.
        assertEquals(1, window().run(new String[] { "-run", jad.getPath() }));
        waitForConsole("has no MIDlet-1 entry", 10000);
        jad.delete();
    }
}
