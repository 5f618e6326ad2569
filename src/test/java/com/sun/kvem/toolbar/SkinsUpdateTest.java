/*
 * Tests the Skins Update Center. The skins list is read from a local XML file named by the
 * skins.url preference and shown in the table. A skin zip is installed into wtklib/devices and
 * registered in devicesList.properties. A URL install leaves a same-named file in the working
 * directory untouched, and a missing path gets an error while the install dialog stays open. Tests
 * that change files in the toolkit home restore them in finally blocks. install drives the install
 * dialog used by the last three tests.
 */
package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.util.FileUtils;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Skins Update Center: the skins list, and installing a skin zip with Newskin. */
public class SkinsUpdateTest {
    /**
     * A fresh folder for each test, removed by JUnit afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void skinsListShown() throws Exception {
        File list = tmp.newFile("skins.xml");
        // Two skins, each with a name, a description and a URL; the URLs are only shown in the
        // table, never fetched here.
        Files.write(list.toPath(), ("<skins><skin><name>LG_A</name><description>Touch</description>"
                + "<url>http://127.0.0.1/LG_A.zip</url></skin><skin><name>LG_B</name>"
                + "<description>Slider</description><url>http://127.0.0.1/LG_B.zip</url></skin></skins>")
                .getBytes("UTF-8"));
        // The preferences file's bytes are saved, skins.url is pointed at the local list, and the
        // bytes are written back once the screen is built. The table is read only after that
        // restore.
        File prefs = new File(home(), "wtklib" + File.separator + "emulator.properties");
        byte[] old = Files.readAllBytes(prefs.toPath());
        PropertiesFile f = new PropertiesFile(prefs);
        f.setProperty("skins.url", list.getPath());
        f.saveAs(prefs);
        MainWindow.connected = true; // as after a passed probe of the News tab
        SkinsUpdateScreen[] s = new SkinsUpdateScreen[1];
        onEdt(() -> s[0] = new SkinsUpdateScreen());
        Files.write(prefs.toPath(), old);
        JTable t = find(s[0], JTable.class, "skinsTable");
        // Row 1 is the second skin; the columns are name, description and URL in that order.
        assertEquals(2, t.getRowCount());
        assertEquals("LG_B", t.getValueAt(1, 0));
        assertEquals("Slider", t.getValueAt(1, 1));
        assertEquals("http://127.0.0.1/LG_B.zip", t.getValueAt(1, 2));
    }

    /** Install Skin... of the window's Skins Update Center tab, with that text entered. */
    private Window install(String path) {
        // The screen is looked up inside the main window. Every button with that text is clicked,
        // through invokeLater because the click opens a modal dialog.
        SkinsUpdateScreen screen = find(window().getContentPane(), SkinsUpdateScreen.class, null);
        for (AbstractButton b : all(screen, AbstractButton.class))
            if ("Install Skin...".equals(b.getText()))
                SwingUtilities.invokeLater(b::doClick);
        // The dialog is returned so that a caller can check it stays open after an error.
        Window d = waitForWindow("Install Skin", 10000);
        onEdt(() -> find(d, JTextField.class, null).setText(path));
        click(d, "OK");
        return d;
    }

    @Test
    public void skinZipInstalled() throws Exception {
        File zip = tmp.newFile("LG_Test1.zip");
        // The zip holds one folder named after the skin, and that folder is expected to end up as
        // wtklib/devices/LG_Test1.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("LG_Test1/LG_Test1.properties"));
            out.write("platform: LG2\nnetwork: GSM\n".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("LG_Test1/jwc_properties.ini"));
            out.write("JAVA_HEAP_SIZE=2097152\n".getBytes("UTF-8"));
        }
        File dir = new File(home(), "wtklib/devices/LG_Test1");
        File list = new File(home(), "wtklib/devicesList.properties");
        // devicesList.properties is restored and the device folder deleted in finally, so later
        // tests and reruns start from the same home.
        byte[] old = Files.readAllBytes(list.toPath());
        try {
            install(zip.getPath());
            Window done = waitForWindow("Skin installed", 10000);
            click(done, "OK");
            assertTrue(new File(dir, "LG_Test1.properties").isFile());
            assertNotNull(new PropertiesFile(list).getProperty("LG_Test1"));
            // a restarted window's Devices tab lists the new device
            DevicesPanel[] p = new DevicesPanel[1];
            // A new DevicesPanel built after the install stands in for a restarted window. The
            // device counts as shown when some toggle button's tooltip equals its name.
            onEdt(() -> p[0] = new DevicesPanel(window(), null, "DefaultColorPhone"));
            boolean shown = false;
            for (JToggleButton b : all(p[0], JToggleButton.class))
                shown |= "LG_Test1".equals(b.getToolTipText());
            assertTrue(shown);
        } finally {
            Files.write(list.toPath(), old);
            FileUtils.deleteDir(dir);
        }
    }

    @Test
    public void downloadedSkinLeavesAFileOfThatNameAlone() throws Exception {
        // A zip with one folder named after the skin, holding only its properties file.
        File zip = tmp.newFile("LG_Test8.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("LG_Test8/LG_Test8.properties"));
            out.write("platform: LG2\nnetwork: GSM\n".getBytes("UTF-8"));
        }
        // A relative path resolves against the working directory; this file, which has the zip's
        // name, must come out unchanged and is deleted in finally.
        File mine = new File("LG_Test8.zip"); // the working directory's
        Files.write(mine.toPath(), "mine".getBytes("UTF-8"));
        File list = new File(home(), "wtklib/devicesList.properties");
        byte[] old = Files.readAllBytes(list.toPath());
        try {
            // A file: URI instead of a plain path, so the install fetches the zip from a URL.
            install(zip.toURI().toString());
            click(waitForWindow("Skin installed", 10000), "OK");
            assertTrue(new File(home(), "wtklib/devices/LG_Test8/LG_Test8.properties").isFile());
            assertEquals("mine", new String(Files.readAllBytes(mine.toPath()), "UTF-8"));
        } finally {
            mine.delete();
            Files.write(list.toPath(), old);
            FileUtils.deleteDir(new File(home(), "wtklib/devices/LG_Test8"));
        }
    }

    @Test
    public void badPathRefused() {
        // The path points into the temporary folder but no file is created there.
        Window d = install(new File(tmp.getRoot(), "no-such-skin.zip").getPath());
        Window error = waitForWindow("Install Skin Error", 10000);
        click(error, "OK");
        while (error.isShowing())
            sleep(100);
        // After the error is closed, the install dialog must still be showing so the user can
        // enter another path.
        assertTrue("the dialog stays for another try", d.isShowing());
        click(d, "Cancel");
        while (d.isShowing())
            sleep(100);
    }
}
