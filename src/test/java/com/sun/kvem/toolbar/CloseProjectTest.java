package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import javax.swing.JMenu;
import javax.swing.JTree;

import org.junit.Test;

/**
 * Opens a project and closes it. Checks that the third menu of the bar is disabled, the window
 * title no longer names the project, and no JTree stays in the content pane.
 */
public class CloseProjectTest {
    @Test
    public void closeGreysTheProjectControlsAndRemovesTheTree() throws Exception {
        newProject("CloseMe", "", "Main");
        JMenu projectMenu = window().getJMenuBar().getMenu(2);
        assertTrue(projectMenu.isEnabled());
        action("close");
        // Polls at most 50 times, 100 ms apart, and stops as soon as the menu is disabled.
        for (int i = 0; projectMenu.isEnabled() && i < 50; i++)
            sleep(100);
        onEdt(() -> { });
        assertFalse(projectMenu.isEnabled());
        assertFalse(window().getTitle().contains("CloseMe"));
        assertTrue(all(window().getContentPane(), JTree.class).isEmpty());
    }
}
