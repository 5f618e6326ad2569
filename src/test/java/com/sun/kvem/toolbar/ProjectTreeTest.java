/*
 * Drives the project tree's second top-level folder through its popup menu and through the
 * transfer handler. One file is added through a file chooser, one is imported as a dropped file
 * list, and one is created by name; then the copy of the first is deleted. After each step, shown
 * compares the folder's children, in tree order, with the expected space-separated names. popup
 * fakes a right-click on a node and presses the matching menu item, and shown expands the folder
 * and reads its visible rows.
 */
package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class ProjectTreeTest {
    /** Right-clicks the node at path and chooses the popup item. */
    private static void popup(JTree tree, TreePath path, String item) {
        // The selection and a synthetic right-click (popup trigger true, BUTTON3) run on the event
        // thread, 2 pixels inside the node's bounds so the click lands on that row.
        onEdt(() -> {
            tree.setSelectionPath(path);
            Rectangle r = tree.getPathBounds(path);
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
        });
        // Only a showing item counts, so same-named items in menus that are not open are skipped.
        // The click is queued with invokeLater because it may open a modal dialog that would block
        // the test thread.
        for (Window w : Window.getWindows())
            for (JMenuItem m : all(w, JMenuItem.class))
                if (item.equals(m.getText()) && m.isShowing()) {
                    SwingUtilities.invokeLater(m::doClick);
                    return;
                }
        // fail throws, so reaching here means no open popup had the item.
        fail("No popup item " + item);
    }

    /** The names the tree shows under a folder, once pending events are done. */
    private static String shown(JTree tree, TreePath folder) {
        // The second, empty onEdt waits for the events queued before it, such as tree updates from
        // a finished action, before the rows are read.
        onEdt(() -> tree.expandPath(folder));
        onEdt(() -> { });
        String names = "";
        // Only rows whose parent path equals the folder are direct children. For example, two
        // children give "a.txt b.png" after trim.
        for (int i = 0; i < tree.getRowCount(); i++)
            if (folder.equals(tree.getPathForRow(i).getParentPath()))
                names += ((File) tree.getPathForRow(i).getLastPathComponent()).getName() + " ";
        return names.trim();
    }

    @Test
    public void filesAreAddedDroppedAndDeletedThroughTheTree() throws Exception {
        File dir = newProject("TreeMe", "", "Main");
        JTree tree = find(window().getContentPane(), JTree.class, null);
        Object root = tree.getModel().getRoot();
        // Child index 1 of the root is the folder under test; the later delete builds its file
        // path under res/.
        TreePath res = new TreePath(new Object[] { root, tree.getModel().getChild(root, 1) });
        // These temporary files lie outside the project; adding one puts a copy under res, and the
        // delete step below removes that copy.
        File added = File.createTempFile("added", ".txt"), dropped = File.createTempFile("dropped", ".png");

        popup(tree, res, "Add Existing...");
        JFileChooser chooser = find(waitForWindow("Open", 10000), JFileChooser.class, null);
        onEdt(() -> {
            chooser.setSelectedFiles(new File[] { added });
            chooser.approveSelection();
        });
        assertEquals(added.getName(), shown(tree, res));

        // A one-file list offered as javaFileListFlavor; isDataFlavorSupported accepts any flavor,
        // so canImport depends only on the handler.
        Transferable files = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }
            public boolean isDataFlavorSupported(DataFlavor f) {
                return true;
            }
            public Object getTransferData(DataFlavor f) {
                return Collections.singletonList(dropped);
            }
        };
        // canImport and importData are called directly with the folder selected, standing in for a
        // real drag and drop.
        onEdt(() -> {
            tree.setSelectionPath(res);
            assertTrue(tree.getTransferHandler().canImport(tree, files.getTransferDataFlavors()));
            assertTrue(tree.getTransferHandler().importData(tree, files));
        });
        assertEquals(added.getName() + " " + dropped.getName(), shown(tree, res));

        popup(tree, res, "Add New...");
        Window named = waitForWindow("Add New...", 10000);
        onEdt(() -> find(named, JTextField.class, null).setText("new.txt"));
        click(named, "OK");
        // Waits until the name dialog closes, then flushes the queued events so that the new file
        // is in the tree.
        while (named.isShowing())
            sleep(100);
        onEdt(() -> { });
        assertEquals(added.getName() + " " + dropped.getName() + " new.txt", shown(tree, res));

        // The chooser added a copy under res with the same name; deleting its node must remove
        // that copy from disk as well.
        File copy = new File(dir, "res/" + added.getName());
        popup(tree, res.pathByAddingChild(copy), "Delete");
        click(waitForWindow("Delete", 10000), "Yes");
        // A fixed pause, because no window or console text marks the end of the delete.
        sleep(500);
        assertEquals(dropped.getName() + " new.txt", shown(tree, res));
        assertFalse(copy.exists());
    }
}
