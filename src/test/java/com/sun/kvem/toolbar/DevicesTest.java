/*
 * Exercises the Devices tab of the shared main window. Before every test, showDevices selects the
 * tab, platform LG2 and network All. Each test then reads the device buttons through their
 * tooltips, or reads files under the toolkit's wtklib directory, to check what a click, a selector
 * change or a dialog produces. The test that adds a broken device entry writes the original device
 * list back and deletes the entry's directory in finally.
 */
package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.MenuSelectionManager;
import javax.swing.border.TitledBorder;

import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.util.FileUtils;

import org.junit.Before;
import org.junit.Test;

/** The Devices tab, the Network and Platform selectors, device spec, Preferences, Utilities. */
public class DevicesTest {
    /**
     * Set in showDevices before every test.
     */
    private DevicesPanel panel;
    /**
     * The two combo boxes of the window, told apart in showDevices by the type of their first
     * item.
     */
    private JComboBox network, platform;

    @Before
    public void showDevices() {
        MainWindow w = window();
        panel = find(w.getContentPane(), DevicesPanel.class, null);
        // Any combo box whose first item is not a String becomes platform, so this relies on the
        // window holding exactly these two selectors.
        for (JComboBox c : all(w.getContentPane(), JComboBox.class))
            if (c.getItemAt(0) instanceof String) network = c; else platform = c;
        onEdt(() -> {
            JTabbedPane tabs = find(w.getContentPane(), JTabbedPane.class, null);
            tabs.setSelectedIndex(tabs.indexOfTab("Devices"));
            // setSelectedItem selects an item equal to its argument, so this relies on a new
            // Platform("LG2") being equal to the listed one. Resetting here undoes changes made by
            // earlier tests on the shared window.
            platform.setSelectedItem(new Platform("LG2"));
            network.setSelectedItem("All");
        });
    }

    /**
     * Tooltip texts of the device buttons in panel order; the tests compare them as one list
     * string.
     */
    private List<String> devices() {
        List<String> names = new ArrayList<>();
        for (JToggleButton b : all(panel, JToggleButton.class))
            names.add(b.getToolTipText());
        return names;
    }

    private JToggleButton button(String device) {
        for (JToggleButton b : all(panel, JToggleButton.class))
            if (device.equals(b.getToolTipText()))
                return b;
        throw new AssertionError("No button " + device);
    }

    /**
     * Reads emulator.properties from disk on every call, so each assertion sees what the last
     * click wrote.
     */
    private static Properties emulator() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(home(), "wtklib/emulator.properties"))) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void choosingADeviceWritesItsPreferences() throws Exception {
        // LGCDMA turns VM speed emulation on with its own heap and storage sizes. Clicking
        // DefaultColorPhone afterwards shows the file is rewritten: heap 2048, emulation false.
        onEdt(() -> button("LGCDMA").doClick());
        Properties p = emulator();
        assertEquals("1024", p.getProperty("heap.size"));
        assertEquals("512", p.getProperty("storage.size"));
        assertEquals("800", p.getProperty("vmspeed.bytecodespermilli"));
        assertEquals("true", p.getProperty("vmspeed.enableEmulation"));
        assertEquals("LGCDMA", System.getProperty("kvem.device"));
        onEdt(() -> button("DefaultColorPhone").doClick());
        p = emulator();
        assertEquals("2048", p.getProperty("heap.size"));
        assertEquals("false", p.getProperty("vmspeed.enableEmulation"));
        assertEquals("DefaultColorPhone", System.getProperty("kvem.device"));
    }

    @Test
    public void networkFiltersTheDevices() {
        // Each pair is a network choice and the tooltips expected for it. e[0] is also the
        // assertion message, so a failure names the network.
        String[][] expected = {{"CDMA", "[LGCDMA]"}, {"GSM", "[DefaultColorPhone]"},
                {"3G", "[LG3G_240x320]"}, {"All", "[DefaultColorPhone, LG3G_240x320, LGCDMA]"}};
        for (String[] e : expected) {
            onEdt(() -> network.setSelectedItem(e[0]));
            assertEquals(e[0], e[1], devices().toString());
        }
    }

    @Test
    public void platformShowsItsDevicesAndIsStored() {
        // GENERIC disables the network selector and is stored as the project setting "platform".
        // Switching back to LG2 enables the selector again and stores LG2.
        onEdt(() -> platform.setSelectedItem(new Platform("GENERIC")));
        assertEquals("[GenericPhone]", devices().toString());
        assertTrue(((TitledBorder) panel.getBorder()).getTitle().startsWith("Generic"));
        assertFalse(network.isEnabled());
        assertEquals("GENERIC", ProjectSettings.getInstance().getProperty("platform"));
        onEdt(() -> platform.setSelectedItem(new Platform("LG2")));
        assertTrue(network.isEnabled());
        assertEquals("LG2", ProjectSettings.getInstance().getProperty("platform"));
    }

    @Test
    public void deviceWithUnreadablePropertiesLeftOut() throws Exception {
        // Registers a device whose properties file has a line without a separator. The original
        // devicesList bytes are kept, then written back in finally along with deleting the device
        // directory, so later tests see the usual three devices.
        File list = new File(home(), "wtklib/devicesList.properties");
        byte[] old = Files.readAllBytes(list.toPath());
        File dir = new File(home(), "wtklib/devices/Broken");
        dir.mkdirs();
        Files.write(new File(dir, "Broken.properties").toPath(), "platform: LG2\nno separator\n".getBytes("UTF-8"));
        PropertiesFile f = new PropertiesFile(list);
        f.setProperty("Broken", "20260801 000000");
        f.saveAs(list);
        try {
            DevicesPanel[] p = new DevicesPanel[1];
            // A new DevicesPanel is built on the EDT after the list has changed. The Broken entry
            // must be left out while the other three devices stay.
            onEdt(() -> p[0] = new DevicesPanel(window(), null, "DefaultColorPhone"));
            List<String> names = new ArrayList<>();
            for (JToggleButton b : all(p[0], JToggleButton.class))
                names.add(b.getToolTipText());
            assertEquals("[DefaultColorPhone, LG3G_240x320, LGCDMA]", names.toString());
        } finally {
            Files.write(list.toPath(), old);
            FileUtils.deleteDir(dir);
        }
    }

    private JMenuItem specItem(String device) {
        JMenuItem[] item = new JMenuItem[1];
        onEdt(() -> {
            JToggleButton b = button(device);
            // A synthetic right-button press with popupTrigger true opens the button's context
            // menu. The menu is taken from MenuSelectionManager's selected path, its first item
            // kept, and the popup hidden again.
            b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    MouseEvent.BUTTON3_DOWN_MASK, 10, 10, 1, true, MouseEvent.BUTTON3));
            JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            item[0] = (JMenuItem) popup.getComponent(0);
            popup.setVisible(false);
        });
        return item[0];
    }

    @Test
    public void deviceSpecWindowShowsHeadersPropertiesAndUrl() {
        // The spec item is disabled for LGCDMA and enabled for DefaultColorPhone. Its window names
        // labels by position: device.header.1 is the first header and device.prop.1.1 the first
        // property under it.
        assertFalse(specItem("LGCDMA").isEnabled());
        JMenuItem item = specItem("DefaultColorPhone");
        assertTrue(item.isEnabled());
        onEdt(item::doClick);
        Window w = waitForWindow("DefaultColorPhone", 5000);
        assertEquals("Display", find(w, JLabel.class, "device.header.1").getText());
        assertEquals("Screen size", find(w, JLabel.class, "device.prop.1.1.name").getText());
        assertEquals("240x320", find(w, JLabel.class, "device.prop.1.1").getText());
        assertEquals("Java", find(w, JLabel.class, "device.header.2").getText());
        assertEquals("MIDP-2.0", find(w, JLabel.class, "device.prop.2.2").getText());
        assertTrue(find(w, JTextField.class, "specUrl").getText().endsWith("/devices/DefaultColorPhone"));
        onEdt(w::dispose);
    }

    @Test
    public void preferencesAreEditedSavedAndReloaded() throws Exception {
        // The console must report the save, and the value must reach emulator.properties.
        // Reopening Preferences must then list it, with column 0 as the key and column 1 as the
        // value.
        preference("kvem.debug.port", "5123");
        waitForConsole("Preferences saved.", 5000);
        assertEquals("5123", emulator().getProperty("kvem.debug.port"));

        action("preferences");
        Window again = waitForWindow("Preferences", 5000);
        JTable reread = find(again, JTable.class, "preferences");
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < reread.getRowCount(); i++)
            values.add(reread.getValueAt(i, 0) + "=" + reread.getValueAt(i, 1));
        assertTrue(values.toString(), values.contains("kvem.debug.port=5123"));
        click(again, "Cancel");
    }

    @Test
    public void utilitiesListTheKeystoreCertificates() {
        // The wtklib keystore must hold exactly one entry, alias dummyca, whose subject starts
        // with CN=. The status label must name the keystore path.
        action("utilities");
        Window u = waitForWindow("Utilities", 5000);
        click(u, "Manage Certificates");
        Window c = waitForWindow("Certificate Manager", 5000);
        JTable table = find(c, JTable.class, "certificates");
        assertEquals(1, table.getRowCount());
        assertEquals("dummyca", table.getValueAt(0, 0));
        assertTrue(table.getValueAt(0, 1).toString().startsWith("CN="));
        assertEquals("One certificate in " + new File(home(), "wtklib/keystore.ks"),
                find(c, JLabel.class, "status").getText());
        // Closes the certificate window and hides Utilities, so later waits by title do not find
        // them.
        onEdt(() -> { c.dispose(); u.setVisible(false); });
    }
}
