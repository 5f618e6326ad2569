/*
 * Packages a new project, runs Clean, then polls the console for the cleaned message and checks
 * which outputs are removed and which project files stay. It also checks that no Dummy.java is
 * left in the toolkit's wtklib directory.
 */
package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Project > Clean after a package: classes, tmpclasses and the jar go, the JAD and sources stay. */
public class CleanTest {

    @Test
    public void cleansTheProject() throws Exception {
        window();
        File dir = newProject("CleanPrj", "cl", "CleanMidlet");
        action("deploy");
        BuildTest.waitForBuild("CleanPrj", 1);
        File jar = new File(dir, "bin/CleanPrj.jar");
        assertTrue(jar.isFile() && new File(dir, "classes").isDirectory());
        action("clean");
        // Clean is not followed through waitForBuild, so the test polls for up to 30 seconds until
        // the console ends with the clean message.
        long end = System.currentTimeMillis() + 30000;
        while (!consoleText().endsWith("Project cleaned\n")) {
            assertTrue(consoleText(), System.currentTimeMillis() < end);
            sleep(200);
        }
        assertFalse(jar.exists() || new File(dir, "classes").exists() || new File(dir, "tmpclasses").exists());
        assertTrue(new File(dir, "bin/CleanPrj.jad").isFile() && new File(dir, "src/cl/CleanMidlet.java").isFile());
        assertFalse(new File(home(), "wtklib/Dummy.java").exists());
    }
}
