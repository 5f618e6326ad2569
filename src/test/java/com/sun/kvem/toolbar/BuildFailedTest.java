/*
 * Creates a project, breaks its MIDlet source with an incomplete assignment, and runs Build. The
 * failure is then checked three ways: a "Build failed" message dialog, compiler output followed by
 * the failure line in the console, and no classes directory left behind.
 */
package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.junit.Test;

/** Project > Build with a syntax error: javac's message, Build failed, no classes. */
public class BuildFailedTest {

    @Test
    public void syntaxErrorFailsTheBuild() throws Exception {
        window();
        File dir = newProject("BrokenPrj", "broken", "BrokenMidlet");
        File src = new File(dir, "src/broken/BrokenMidlet.java");
        String text = new String(Files.readAllBytes(src.toPath()), "UTF-8");
        // "int x = ;" is an incomplete expression, which javac reports as the "illegal start of
        // expression" error checked below.
        Files.write(src.toPath(), text.replace("protected void pauseApp() {", "protected void pauseApp() { int x = ;").getBytes("UTF-8"));
        action("build");
        JOptionPane pane = find(waitForWindow("Message", 30000), JOptionPane.class, null);
        assertEquals("Build failed", pane.getMessage());
        click(pane, "OK");
        // The dialog is dismissed before waitForBuild is called; the 1 selects the first build of
        // BrokenPrj logged in the console.
        String console = BuildTest.waitForBuild("BrokenPrj", 1);
        assertTrue(console, console.contains("BrokenMidlet.java:") && console.contains("error: illegal start of expression"));
        assertTrue(console, console.endsWith("Build failed\n"));
        assertFalse(new File(dir, "classes").exists());
    }
}
