/*
 * Shared static helpers for the toolbar tests. home() makes one temporary copy of src/main/home,
 * sets kvem.home to it, and starts a loopback HTTP proxy. window() then builds the single
 * MainWindow on the event thread. Tests drive that window from the test thread: action presses
 * controls by command, waitForWindow, find, all and click locate and press components, and onEdt
 * runs work on the event thread and waits for it. Presses that may open modal dialogs are queued
 * with invokeLater, so the test thread stays free to find the dialog by its title. The static
 * state lasts for the whole JVM, so projects and the window carry over from test to test.
 */
package com.sun.kvem.toolbar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the one main window of the test JVM: a temporary copy of the toolkit home, the window
 * started as Main starts it, and the windows it opens found and answered from the test thread.
 */
public class ToolbarTestSupport {
    /**
     * Null until the first home() call; both fields are guarded by the class lock through the
     * synchronized methods.
     */
    private static File home;
    /**
     * Built once; every test shares this window and whatever project it has open.
     */
    private static MainWindow window;

    /** The temporary toolkit home, set as kvem.home before any toolkit class reads it. */
    public static synchronized File home() {
        // Runs only on the first call; later calls return the same directory.
        if (home == null) {
            try {
                Path to = Files.createTempDirectory("ktoolbar-home");
                Path from = Paths.get("src", "main", "home");
                try (Stream<Path> files = Files.walk(from)) {
                    // Files.walk lists a directory before its contents, so each directory is
                    // created, empty, before its files are copied into it. The root itself is
                    // skipped because the target already exists.
                    for (Path p : (Iterable<Path>) files::iterator)
                        if (!p.equals(from))
                            Files.copy(p, to.resolve(from.relativize(p).toString()));
                }
                home = to.toFile();
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            // Set only after the copy is complete, so readers of kvem.home see the full home.
            System.setProperty("kvem.home", home.getPath());
            startProxy();
        }
        return home;
    }

    /**
     * The News tab's connectivity probe and every other plain HTTP request go through a proxy on
     * loopback that answers 200 with no body, never to an outside host.
     */
    private static void startProxy() {
        try {
            // Port 0 takes any free port on loopback; the real port is read back once the server
            // is bound.
            HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            proxy.createContext("/", ex -> {
                // A length of -1 sends a 200 response with no body.
                ex.sendResponseHeaders(200, -1);
                ex.close();
            });
            // Daemon threads, so the proxy's threads never keep the JVM alive after the tests; the
            // server itself is never stopped.
            proxy.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            proxy.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + proxy.getAddress().getPort());
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static synchronized MainWindow window() {
        // home() runs first, so kvem.home and the proxy are set before MainWindow is constructed.
        home();
        if (window == null) {
            // Construction and run() both happen on the event thread; invokeAndWait returns only
            // after run() has returned.
            onEdt(() -> {
                window = new MainWindow();
                window.run();
            });
        }
        return window;
    }

    /**
     * Blocks until r has run on the event thread, so an empty Runnable waits for all events queued
     * before it. Any failure, including an exception from r, is rethrown as IllegalStateException.
     */
    public static void onEdt(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Clicks the menu item or button with that action command later, on the event thread. */
    public static void action(String command) {
        // The menu bar is searched before the content pane, and the first match in depth-first
        // order wins.
        AbstractButton b = findCommand(window().getJMenuBar(), command);
        if (b == null)
            b = findCommand(window().getContentPane(), command);
        if (b == null)
            throw new AssertionError("No control for " + command);
        final AbstractButton button = b;
        SwingUtilities.invokeLater(button::doClick);
    }

    private static AbstractButton findCommand(Container c, String command) {
        // A JMenu's items live in its popup, not among its components, so getMenuComponents is
        // used to reach them.
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
        for (Component child : children) {
            if (child instanceof AbstractButton && command.equals(((AbstractButton) child).getActionCommand()))
                return (AbstractButton) child;
            if (child instanceof Container) {
                AbstractButton b = findCommand((Container) child, command);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /**
     * Matches when the title contains titlePart, taking the first showing Dialog or Frame. The
     * do-while checks at least once even when ms is 0, then every 100 ms until the deadline.
     */
    public static Window waitForWindow(String titlePart, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            for (Window w : Window.getWindows()) {
                String title = w instanceof Dialog ? ((Dialog) w).getTitle()
                        : w instanceof Frame ? ((Frame) w).getTitle() : null;
                if (w.isShowing() && title != null && title.contains(titlePart))
                    return w;
            }
            sleep(100);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("No window titled " + titlePart);
    }

    /**
     * Only a showing button counts, so a hidden button with the same text elsewhere in the tree is
     * passed over.
     */
    public static void click(Container c, String buttonText) {
        for (AbstractButton b : all(c, AbstractButton.class))
            if (buttonText.equals(b.getText()) && b.isShowing()) {
                SwingUtilities.invokeLater(b::doClick);
                return;
            }
        throw new AssertionError("No button " + buttonText);
    }

    /**
     * A null name matches the first component of the type in depth-first order.
     */
    public static <T extends Component> T find(Container c, Class<T> type, String name) {
        for (T t : all(c, type))
            if (name == null || name.equals(t.getName()))
                return t;
        throw new AssertionError("No " + type.getSimpleName() + " " + name);
    }

    /**
     * Depth-first with each component before its descendants; c itself is never included.
     */
    public static <T extends Component> java.util.List<T> all(Container c, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(all((Container) child, type));
        }
        return found;
    }

    public static String consoleText() {
        try {
            // The console field is private, so it is read by reflection; its text is then read on
            // the event thread.
            Field f = MainWindow.class.getDeclaredField("console");
            f.setAccessible(true);
            JEditorPane console = (JEditorPane) f.get(window());
            String[] text = new String[1];
            onEdt(() -> {
                try {
                    text[0] = console.getDocument().getText(0, console.getDocument().getLength());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
            return text[0];
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** File > New Project with a demo MIDlet, Settings answered with OK. */
    public static File newProject(String name, String pkg, String cls) {
        // The dialog's fields are filled on the event thread. The Settings dialog that follows,
        // matched by any title containing "Settings", is accepted unchanged. Returns apps/<name>
        // under the home without checking that it exists.
        action("newProject");
        Window d = waitForWindow("New Project", 10000);
        onEdt(() -> {
            find(d, JTextField.class, "name").setText(name);
            find(d, JTextField.class, "className").setText(cls);
            find(d, JTextField.class, "package").setText(pkg);
            find(d, JCheckBox.class, "demo").setSelected(true);
        });
        click(d, "OK");
        Window settings = waitForWindow("Settings", 10000);
        click(settings, "OK");
        while (settings.isShowing())
            sleep(100);
        onEdt(() -> { });
        return new File(home(), "apps" + File.separator + name);
    }

    /** Edit > Preferences: the key's value set, and OK. */
    public static void preference(String key, String value) {
        // Every row whose first column equals the key gets the value; if no row matches, OK is
        // still pressed and nothing changes.
        action("preferences");
        Window w = waitForWindow("Preferences", 5000);
        JTable table = find(w, JTable.class, "preferences");
        onEdt(() -> {
            for (int i = 0; i < table.getRowCount(); i++)
                if (key.equals(table.getValueAt(i, 0)))
                    table.setValueAt(value, i, 1);
        });
        click(w, "OK");
        while (w.isShowing())
            sleep(100);
    }

    /** Waits until the console shows the text. */
    public static void waitForConsole(String text, long ms) {
        // Polls every 200 ms; the failure message includes the whole console so the cause can be
        // seen.
        long end = System.currentTimeMillis() + ms;
        while (!consoleText().contains(text)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Console lacks " + text + ":\n" + consoleText());
            sleep(200);
        }
    }

    /**
     * An interrupt becomes an unchecked exception, so callers need no throws clause.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
