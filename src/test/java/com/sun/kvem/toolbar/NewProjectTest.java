/*
 * Walks the New Project dialog: OK with no name must bring up an error message and keep the dialog
 * open. A project made through newProject is then checked against the expected JAD, manifest,
 * project.xml and folders. Its generated MIDlet is compiled with the system Java compiler against
 * the microemu-midp and microemu-cldc jars on the test class path.
 */
package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.tools.ToolProvider;

import org.junit.Test;

public class NewProjectTest {
    private static String read(File dir, String file) throws Exception {
        return new String(Files.readAllBytes(new File(dir, file).toPath()), "UTF-8");
    }

    @Test
    public void emptyNameIsRefusedThenTheProjectIsWrittenFromTheTemplates() throws Exception {
        window();
        action("newProject");
        Window dialog = waitForWindow("New Project", 10000);
        click(dialog, "OK");
        // The message box is not awaited by title: after a fixed pause, every showing window that
        // holds a JOptionPane is scanned, its message read and OK clicked.
        sleep(500);
        String told = null;
        for (Window w : Window.getWindows())
            if (w.isShowing() && !all(w, JOptionPane.class).isEmpty()) {
                told = (String) find(w, JOptionPane.class, null).getMessage();
                click(w, "OK");
            }
        assertEquals("Enter a project name.", told);
        sleep(300);
        assertTrue("the dialog stays", dialog.isShowing());
        click(dialog, "Cancel");
        // Waits with no time limit until Cancel has closed the dialog.
        while (dialog.isShowing())
            sleep(100);

        File dir = newProject("NewDemo", "a.b", "Hello");
        String jad = read(dir, "bin/NewDemo.jad");
        assertTrue(jad, jad.startsWith("MIDlet-Name: NewDemo\nMIDlet-Vendor: Unknown\nMIDlet-Version: 1.0\n"
                + "MIDlet-Jar-URL: NewDemo.jar\nMIDlet-1: NewDemo, , a.b.Hello\n"
                + "MicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n"));
        // The manifest leaves out MIDlet-Jar-URL, which follows MIDlet-Version in the JAD.
        assertTrue(read(dir, "bin/MANIFEST.MF").startsWith("Manifest-Version: 1.0\nMIDlet-Name: NewDemo\n"
                + "MIDlet-Vendor: Unknown\nMIDlet-Version: 1.0\nMIDlet-1:"));
        assertTrue(read(dir, "nbproject/project.xml").contains("<name>NewDemo</name>"));
        assertTrue(new File(dir, "res").isDirectory() && new File(dir, "lib").isDirectory());

        // The demo MIDlet compiles against the MIDP and CLDC API.
        assertTrue(read(dir, "src/a/b/Hello.java").startsWith("package a.b;"));
        List<String> api = new ArrayList<>();
        // Only class path entries naming microemu-midp or microemu-cldc go on the compile path, so
        // Hello.java must compile against those API jars alone.
        for (String jar : System.getProperty("java.class.path").split(File.pathSeparator))
            if (jar.contains("microemu-midp") || jar.contains("microemu-cldc"))
                api.add(jar);
        File out = Files.createTempDirectory("demo").toFile();
        // run returns 0 on success; -target 8 gives class version 52, the version BuildTest
        // expects from a project build.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-source", "8", "-target", "8",
                "-d", out.getPath(), "-cp", String.join(File.pathSeparator, api), dir + "/src/a/b/Hello.java"));
        assertTrue(new File(out, "a/b/Hello.class").isFile());
    }
}
