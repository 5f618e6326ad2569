/*
 * Builds a freshly created project and reads the class file header to check that the compiled
 * MIDlet has major version 52. waitForBuild, which other tests also use, polls the console text
 * and the open windows until a given build has finished.
 */
package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Dialog;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

/** Project > Build: the demo MIDlet compiled into classes as class version 52. */
public class BuildTest {

    @Test
    public void buildsTheDemoMidlet() throws Exception {
        window();
        File dir = newProject("BuildPrj", "bp", "BuildMidlet");
        action("build");
        String console = waitForBuild("BuildPrj", 1);
        assertTrue(console, console.endsWith("Build complete\n"));
        // A class file starts with the magic 0xCAFEBABE, then the minor version, then the major
        // version; 52 is the major version of Java 8.
        DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, "classes/bp/BuildMidlet.class")));
        assertEquals(0xCAFEBABE, in.readInt());
        in.readUnsignedShort();
        assertEquals(52, in.readUnsignedShort());
        in.close();
    }

    /** Waits until the n-th build of the project has ended and its dialog closed; returns the console from then on. */
    static String waitForBuild(String name, int n) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            String c = consoleText(), start = "Building \"" + name + "\"";
            int i = -1;
            // Finds the n-th "Building" line: for n = 2 the loop calls indexOf twice, each search
            // starting just past the previous hit; i becomes -1 as soon as fewer than n are
            // logged.
            for (int k = 0; k < n && (i = c.indexOf(start, i + 1)) >= 0; k++)
                ;
            boolean open = false;
            for (Window w : Window.getWindows())
                open |= w.isShowing() && w instanceof Dialog && start.equals(((Dialog) w).getTitle());
            // A build counts as done only when its start was found, no showing dialog carries its
            // "Building" title, and a result line appears after position i, so an earlier build's
            // result never counts.
            if (i >= 0 && !open && (c.indexOf("Build complete", i) > 0 || c.indexOf("Build failed", i) > 0))
                return c.substring(i);
            assertTrue("timed out:\n" + c, System.currentTimeMillis() < end);
            sleep(200);
        }
    }
}
