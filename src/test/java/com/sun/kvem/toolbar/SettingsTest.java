/*
 * Edits a project's settings through its dialog: the configuration, an optional API, a JAD
 * attribute, an LG attribute and an External APIs row. It then checks the JAD, the manifest and
 * project.properties, reopens the project through Open Project, and checks that the dialog shows
 * the saved values. A second test adds a jar from lib/ext as an External API, deletes that jar
 * from disk, and then deletes its row. It checks that the event thread becomes free again and that
 * the row is gone.
 */
package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import com.sun.kvem.util.EAPILibrary;

import org.junit.Test;

public class SettingsTest {
    /**
     * Returns the first button, in depth-first order, whose text equals the given text, whether or
     * not it is showing; otherwise throws an AssertionError naming the text.
     */
    private static AbstractButton button(Window w, String text) {
        for (AbstractButton b : all(w, AbstractButton.class))
            if (text.equals(b.getText()))
                return b;
        throw new AssertionError(text);
    }

    private static String read(File dir, String file) throws Exception {
        return new String(Files.readAllBytes(new File(dir, file).toPath()), "UTF-8");
    }

    /** The External APIs table: its Use column is the first. */
    private static JTable eapi(Window w) {
        // The table is told apart from the others by its three columns; get() throws if the window
        // has no such table.
        return all(w, JTable.class).stream().filter(t -> t.getColumnCount() == 3).findFirst().get();
    }

    @Test
    public void changesAreSavedAndBackAfterReopening() throws Exception {
        // An empty jar in the home's lib/ext, made before the project, is what project.properties
        // later lists as extra.jar.
        Files.write(new File(home(), "lib/ext/extra.jar").toPath(), new byte[0]);
        File dir = newProject("SetMe", "", "Main");
        action("settings");
        Window s = waitForWindow("Settings for project \"SetMe\"", 10000);
        onEdt(() -> {
            button(s, "CLDC-1.0").setSelected(true);
            button(s, "Wireless Messaging API 1.1").setSelected(true);
            // Row 1, column 1 is the value cell of the attribute that the JAD and the manifest
            // must both carry afterwards.
            find(s, JTable.class, null).setValueAt("Acme", 1, 1); // MIDlet-Vendor
            // LG Attributes: the first value box is LGE-MIDlet-Allowed-background's.
            all(s, JComboBox.class).get(1).setSelectedItem("YES");
            // Ticks Use in row 0, the one External API row that the project.properties check below
            // expects.
            eapi(s).setValueAt(true, 0, 0);
        });
        // After OK, the test waits for the dialog to close and flushes the events queued before
        // it, so the files are read only after they are written.
        click(s, "OK");
        while (s.isShowing())
            sleep(100);
        onEdt(() -> { });
        String jad = read(dir, "bin/SetMe.jad");
        assertTrue(jad, jad.contains("MIDlet-Vendor: Acme\n") && jad.contains("LGE-MIDlet-Allowed-background: YES\n"));
        assertTrue(jad, jad.contains("MicroEdition-Configuration: CLDC-1.0\n"));
        assertTrue(read(dir, "bin/MANIFEST.MF").contains("MIDlet-Vendor: Acme\n"));
        assertTrue(read(dir, "project.properties").contains("WMA: true"));
        assertTrue(read(dir, "project.properties").contains("eapi: extra.jar,false\n"));

        // A second project is created before SetMe is reopened, so the settings dialog that
        // follows shows SetMe's values after a load.
        newProject("SetOther", "", "Main");
        action("open");
        Window open = waitForWindow("Open Project", 10000);
        onEdt(() -> find(open, JList.class, "projects").setSelectedValue("SetMe", false));
        click(open, "Open");
        waitForConsole("Project \"SetMe\" loaded", 10000);
        action("settings");
        Window again = waitForWindow("Settings for project \"SetMe\"", 10000);
        assertTrue(button(again, "CLDC-1.0").isSelected() && button(again, "Wireless Messaging API 1.1").isSelected());
        assertEquals("Acme", find(again, JTable.class, null).getValueAt(1, 1));
        // Unticking Use and saving must leave the eapi entry empty.
        onEdt(() -> eapi(again).setValueAt(false, 0, 0));
        click(again, "OK");
        while (again.isShowing())
            sleep(100);
        assertTrue(read(dir, "project.properties").contains("eapi: \n"));
    }

    /** Selects the External APIs row of that jar; false when there is none. */
    private static boolean selectEapi(JTable t, String jar) {
        // The one-element array lets the event-thread lambda hand its result back. Each matching
        // row is selected in turn, so the last match stays selected.
        boolean[] found = {false};
        onEdt(() -> {
            for (int i = 0; i < t.getRowCount(); i++)
                if (jar.equals(((EAPILibrary) t.getValueAt(i, 1)).getFilename())) {
                    t.setRowSelectionInterval(i, i);
                    found[0] = true;
                }
        });
        return found[0];
    }

    @Test
    public void externalApiAddedFromItsOwnFolderThenDeletedWhenGone() throws Exception {
        // The jar is placed inside lib/ext itself, and three known bytes let the length check show
        // that adding it did not rewrite it.
        File jar = new File(home(), "lib/ext/inside.jar");
        Files.write(jar.toPath(), new byte[] {1, 2, 3});
        newProject("EapiPrj", "", "Main");
        action("settings");
        Window s = waitForWindow("Settings for project \"EapiPrj\"", 10000);
        onEdt(() -> {
            JTabbedPane tabs = find(s, JTabbedPane.class, null);
            tabs.setSelectedIndex(tabs.indexOfTab("External APIs"));
        });
        click(s, "Add");
        // Answers the Open file chooser with the jar, through the helper in NewProjectFromJadTest.
        NewProjectFromJadTest.choose("Open", jar);
        onEdt(() -> { });
        assertEquals("a jar added from lib/ext keeps its bytes", 3, jar.length());
        // Delete of a row whose jar is no longer in lib/ext returns, and the row goes.
        Files.delete(jar.toPath());
        assertTrue(selectEapi(eapi(s), "inside.jar"));
        click(s, "Delete");
        // Probes the event thread: a task queued after Delete sets the flag, and polling allows up
        // to 50 × 100 ms = 5 s. If Delete's handling kept the event thread busy, the flag stays
        // false.
        boolean[] free = {false};
        SwingUtilities.invokeLater(() -> free[0] = true);
        for (int i = 0; i < 50 && !free[0]; i++)
            sleep(100);
        assertTrue("the event thread is free again", free[0]);
        assertFalse(selectEapi(eapi(s), "inside.jar"));
        click(s, "Cancel");
        while (s.isShowing())
            sleep(100);
    }
}
