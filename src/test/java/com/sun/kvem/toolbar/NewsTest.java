/*
 * Builds fresh News panels for different rss.url values and checks what each shows. A local RSS
 * file must become HTML; a blank value must leave a panel with no editor pane. rss.url is written
 * to emulator.properties before each panel is built. The file's original bytes are read before the
 * class runs and written back after it.
 */
package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import com.sun.kvem.environment.PropertiesFile;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** News: the feed named by rss.url shown as HTML; a blank rss.url shows the background. */
public class NewsTest {
    /**
     * Original emulator.properties bytes, written back in restorePreferences.
     */
    private static byte[] prefs;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void savePreferences() throws Exception {
        prefs = Files.readAllBytes(prefsFile().toPath());
    }

    @AfterClass
    public static void restorePreferences() throws Exception {
        Files.write(prefsFile().toPath(), prefs);
    }

    private static File prefsFile() {
        return new File(home(), "wtklib" + File.separator + "emulator.properties");
    }

    /** A fresh News tab of the test window, built as build() builds it, with rss.url set. */
    private JPanel news(String rssUrl) throws Exception {
        PropertiesFile f = new PropertiesFile(prefsFile());
        f.setProperty("rss.url", rssUrl);
        f.saveAs(prefsFile());
        MainWindow w = window();
        // The inner WelcomeScreen class is reached by its binary name, MainWindow$WelcomeScreen.
        // Its constructor, which takes the enclosing window, is made accessible.
        Constructor<?> c = Class.forName(MainWindow.class.getName() + "$WelcomeScreen")
                .getDeclaredConstructor(MainWindow.class);
        c.setAccessible(true);
        JPanel[] p = new JPanel[1];
        onEdt(() -> {
            try {
                p[0] = (JPanel) c.newInstance(w);
            } catch (ReflectiveOperationException ex) {
                // newInstance throws checked reflective exceptions, which the Runnable cannot
                // throw, so they are rethrown unchecked.
                throw new IllegalStateException(ex);
            }
        });
        // The panel is returned only if MainWindow.connected is true once it has been built.
        assertTrue("probe through the loopback proxy", MainWindow.connected);
        return p[0];
    }

    @Test
    public void feedShownInNews() throws Exception {
        File feed = tmp.newFile("news.xml");
        // The feed has two items. The first description holds escaped <b> markup, which must come
        // out as a real bold tag; the escaped ampersand in the second title must stay &amp; in the
        // HTML.
        Files.write(feed.toPath(), ("<rss version=\"2.0\"><channel><title>Toolkit News</title>"
                + "<item><title>New skins</title><link>http://127.0.0.1/skins</link>"
                + "<description>Two &lt;b&gt;new&lt;/b&gt; phones</description></item>"
                + "<item><title>Tips &amp; tricks</title><link>http://127.0.0.1/tips</link>"
                + "<description>Run via OTA</description></item></channel></rss>").getBytes("UTF-8"));
        String html = find(news(feed.getPath()), JEditorPane.class, null).getText();
        assertTrue(html, html.contains("Toolkit News"));
        // (?s) lets . match newlines, and \s* allows the line breaks and indentation the editor's
        // HTML output may put around link text.
        assertTrue(html, html.matches("(?s).*<a href=\"http://127.0.0.1/skins\">\\s*New skins\\s*</a>.*"));
        assertTrue(html, html.matches("(?s).*Two\\s*<b>\\s*new\\s*</b>\\s*phones.*"));
        assertTrue(html, html.matches("(?s).*<a href=\"http://127.0.0.1/tips\">\\s*Tips &amp; tricks\\s*</a>.*"));
    }

    @Test
    public void blankRssUrlShowsBackground() throws Exception {
        // A single space counts as blank: the panel gets no editor pane and exactly two children.
        JPanel news = news(" ");
        assertTrue(all(news, JEditorPane.class).isEmpty());
        assertEquals(2, news.getComponentCount()); // the background and the banner
    }
}
