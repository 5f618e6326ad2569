/*
 * Drives the console and help actions of the main window and checks them through the console text,
 * a saved HTML file and dialogs. The exit test installs a SecurityManager that records the exit
 * status and refuses the exit, so the JVM running the tests carries on.
 */
package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Save Console, Clear Console, the Help menu and Exit. */
public class ConsoleHelpExitTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void consoleSavedThenCleared() throws Exception {
        window();
        // One line is sent through System.out and one through System.err. The stderr line holds <,
        // > and &, and must still show in the console exactly as written.
        System.out.println("a line to keep");
        waitForConsole("a line to keep", 5000);
        System.err.println("at demo.Game.<init>(Game.java:7) & more");
        waitForConsole("at demo.Game.<init>(Game.java:7) & more", 5000);
        File saved = new File(tmp.getRoot(), "console.html");
        action("saveConsole");
        NewProjectFromJadTest.choose("Save the console as", saved);
        // Waits until the saved file is non-empty, for at most five seconds.
        for (int i = 0; i < 50 && saved.length() == 0; i++)
            sleep(100);
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("a line to keep"));
        action("clear");
        for (int i = 0; i < 50 && consoleText().trim().length() > 0; i++)
            sleep(100);
        assertEquals("", consoleText().trim());
    }

    @Test
    public void helpMenuItems() {
        window();
        action("helpDocumentation");
        waitForConsole("Use your browser to access " + new File(home(), "index.html").toURI(), 5000);
        action("lgMobileSite");
        waitForConsole("Use your browser to access http://developer.handset-vendor.example/", 5000);
        action("helpAbout");
        click(waitForWindow("About", 5000), "OK");
    }

    @Test
    public void exitEndsTheProgram() {
        MainWindow w = window();
        int[] status = {-1};
        // checkPermission is overridden to allow everything, so only checkExit refuses. The
        // exception it throws stops System.exit after the status has been stored.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("exit caught by the test");
            }
        });
        try {
            action("exit");
            for (int i = 0; i < 50 && status[0] < 0; i++)
                sleep(100);
            assertEquals(0, status[0]);
            assertFalse(w.isDisplayable());
        } finally {
            // The manager is removed and the window shown again, so later tests in the same JVM
            // still find a usable window.
            System.setSecurityManager(null);
            onEdt(() -> w.setVisible(true));
        }
    }
}
