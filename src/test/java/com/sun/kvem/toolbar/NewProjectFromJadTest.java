/*
 * Imports packaged MIDlet suites through the New Project from JAD/JAR action, picking files in the
 * window's file chooser. It then checks either the project written under apps or the refusal
 * message. choose also serves ConsoleHelpExitTest's save dialog.
 */
package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** File > New Project from JAD/JAR: a packaged suite imported as a project; faulty pairs refused. */
public class NewProjectFromJadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Waits up to ten seconds for the dialog with this title, then selects the file and approves
     * it inside onEdt, as pressing the approve button would.
     */
    static void choose(String title, File file) {
        Window d = waitForWindow(title, 10000);
        JFileChooser fc = find(d, JFileChooser.class, null);
        onEdt(() -> {
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
    }

    /**
     * Starts an import of the given JAD and returns the text of the Message dialog after closing
     * it with OK. It expects the import to end in a message rather than a loaded project.
     */
    private String importAndReadMessage(File jad) {
        action("newProjectFromJadJar");
        choose("Choose the JAD file", jad);
        Window m = waitForWindow("Message", 10000);
        String text = find(m, JOptionPane.class, null).getMessage().toString();
        click(m, "OK");
        return text;
    }

    @Test
    public void packagedSuiteImportedAndBuilt() throws Exception {
        File src = newProject("JadSource", "js", "JadMidlet");
        action("deploy");
        BuildTest.waitForBuild("JadSource", 1);
        File out = tmp.newFolder();
        // The packaged pair is copied under the name Imported, the name the project is then
        // expected to have under apps.
        Files.copy(new File(src, "bin/JadSource.jad").toPath(), new File(out, "Imported.jad").toPath());
        Files.copy(new File(src, "bin/JadSource.jar").toPath(), new File(out, "Imported.jar").toPath());
        // eapi is set in the current settings before the import; the imported project.properties
        // must not contain it.
        ProjectSettings.getInstance().setProperty("eapi", "extra.jar,true"); // as JadSource had it
        action("newProjectFromJadJar");
        choose("Choose the JAD file", new File(out, "Imported.jad"));
        waitForConsole("Project \"Imported\" loaded", 10000);
        File dir = new File(home(), "apps/Imported");
        assertFalse(new String(Files.readAllBytes(new File(dir, "project.properties").toPath())).contains("eapi"));
        assertTrue(new File(dir, "classes/js/JadMidlet.class").isFile());
        assertTrue(new File(dir, "bin/Imported.jar").isFile());
        action("build");
        assertTrue(BuildTest.waitForBuild("Imported", 1).contains("Build complete"));
    }

    @Test
    public void jadWithoutJarOrNameRefused() throws Exception {
        window();
        File jad = tmp.newFile("Lonely.jad");
        Files.write(jad.toPath(), "MIDlet-Version: 1.0\nMIDlet-Vendor: V\nMIDlet-Jar-URL: Lonely.jar\nMIDlet-Jar-Size: 1\n".getBytes());
        // On the first attempt no Lonely.jar sits beside the JAD. After an empty one is created,
        // the JAD is refused because MIDlet-Name is missing, and no project directory may remain.
        assertTrue(importAndReadMessage(jad).contains("JAR file was not found"));
        tmp.newFile("Lonely.jar");
        assertTrue(importAndReadMessage(jad).contains("lacks one of MIDlet-Name"));
        assertFalse(new File(home(), "apps/Lonely").exists());
    }
}
