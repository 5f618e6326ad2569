/*
 * Creates two projects, opens the first through the Open Project dialog, and checks that the
 * window title, the tree root and the platform setting all come from the project that was chosen.
 */
package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Window;

import javax.swing.JList;
import javax.swing.JTree;

import org.junit.Test;

public class OpenProjectTest {
    @Test
    public void openListsTheProjectsAndLoadsTheChosenOne() throws Exception {
        // Two projects give the list a choice, so the assertions show that the selected project
        // was loaded and not just one of them.
        newProject("OpenMe", "", "Main");
        newProject("OpenOther", "", "Main");
        action("open");
        Window dialog = waitForWindow("Open Project", 10000);
        onEdt(() -> find(dialog, JList.class, "projects").setSelectedValue("OpenMe", false));
        click(dialog, "Open");
        waitForConsole("Project \"OpenMe\" loaded", 10000);
        assertEquals("MIDlet Toolbar - OpenMe", window().getTitle());
        assertEquals("OpenMe", find(window().getContentPane(), JTree.class, null).getModel().getRoot());
        assertEquals("LG2", ProjectSettings.getInstance().getProperty("platform"));
    }
}
