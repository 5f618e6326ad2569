/*
 * Checks the main window as it first appears: menu titles, toolbar buttons, tabs, default network
 * and platform, device buttons and the two selectors. The private static field
 * drawStringUnderlineCharAt is read by reflection twice. The first read uses the usual class; the
 * second uses a copy of MainWindow initialised in its own class loader while java.version reads
 * "17".
 */
package com.sun.kvem.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import org.junit.Test;

public class MainWindowStartTest {
    @Test
    public void windowStartsWithMenusToolbarSelectorsAndTabs() throws Exception {
        MainWindow w = ToolbarTestSupport.window();
        JMenuBar bar = w.getJMenuBar();
        List<String> menus = new ArrayList<>();
        for (int i = 0; i < bar.getMenuCount(); i++)
            menus.add(bar.getMenu(i).getText());
        assertEquals("[File, Edit, Project, Help]", menus.toString());

        // The toolbar buttons paint their labels through SwingUtilities2, found at start.
        Field draw = MainWindow.class.getDeclaredField("drawStringUnderlineCharAt");
        draw.setAccessible(true);
        assertNotNull(draw.get(null));
        List<String> labels = new ArrayList<>();
        for (JButton b : ToolbarTestSupport.all(w.getContentPane(), JButton.class))
            labels.add(b.getText());
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList("New Project", "Build", "Run via OTA")));

        JTabbedPane tabs = ToolbarTestSupport.find(w.getContentPane(), JTabbedPane.class, null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(tabs.getTitleAt(i));
        assertEquals("[News, Skins Update Center, Devices]", titles.toString());

        // Expects the defaults All and LG2, so tests sharing the window must leave the selectors
        // this way.
        assertEquals("All", MainWindow.getSelectedNetwork());
        assertEquals("LG2", MainWindow.getSelectedPlatform());
        List<String> devices = new ArrayList<>();
        DevicesPanel panel = ToolbarTestSupport.find(w.getContentPane(), DevicesPanel.class, null);
        for (JToggleButton b : ToolbarTestSupport.all(panel, JToggleButton.class))
            devices.add(b.getToolTipText());
        // One button per multi-skin group, only the default platform's devices.
        assertEquals("[DefaultColorPhone, LG3G_240x320, LGCDMA]", devices.toString());
        // Exactly two combo boxes: the network and platform selectors that DevicesTest tells apart
        // by their first item.
        assertEquals(2, ToolbarTestSupport.all(w.getContentPane(), JComboBox.class).size());
    }

    /** A runtime whose java.version is two characters long, such as "17", loads the window class. */
    @Test
    public void windowClassLoadsOnATwoCharacterJavaVersion() throws Exception {
        ToolbarTestSupport.home();
        String version = System.getProperty("java.version");
        List<URL> path = new ArrayList<>();
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator))
            path.add(new File(p).toURI().toURL());
        // Loading through a new URLClassLoader whose parent is the platform loader gives a second
        // MainWindow class. Class.forName with true runs its static initialiser while java.version
        // is "17".
        System.setProperty("java.version", "17");
        try (URLClassLoader loader = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Field draw = Class.forName(MainWindow.class.getName(), true, loader).getDeclaredField("drawStringUnderlineCharAt");
            draw.setAccessible(true);
            assertNotNull(draw.get(null));
        } finally {
            // Restored in finally so other tests see the real version string.
            System.setProperty("java.version", version);
        }
    }
}
