package com.sun.kvem.toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The project tree: the root is the project name, below it one String node per project folder
 * (src, res, lib, bin), below those the folders' files as File nodes. Children are read from
 * disk each time they are asked for, so an event is enough to show a change.
 */
public class ProjectTreeModel implements TreeModel {
    private static final String[] FOLDERS = { "src", "res", "lib", "bin" };
    private static final Comparator<File> ORDER = new Comparator<File>() {
        public int compare(File a, File b) {
            if (a.isDirectory() != b.isDirectory())
                return a.isDirectory() ? -1 : 1;
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    private final String root;
    private final File dir;
    private final List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

    public ProjectTreeModel(String project, MainWindow owner, File dir) {
        this.root = project;
        this.dir = dir;
    }

    /** The directory behind a folder node. */
    public File getTheDirectory(String folder) {
        return new File(dir, folder);
    }

    private List children(Object node) {
        if (node == root)
            return Arrays.asList(FOLDERS);
        File d = node instanceof String ? getTheDirectory((String) node) : (File) node;
        File[] files = d.listFiles();
        if (files == null)
            return Collections.EMPTY_LIST;
        List<File> list = new ArrayList<File>();
        for (int i = 0; i < files.length; i++)
            if (!files[i].isHidden())
                list.add(files[i]);
        Collections.sort(list, ORDER);
        return list;
    }

    public Object getRoot() {
        return root;
    }

    public Object getChild(Object parent, int index) {
        return children(parent).get(index);
    }

    public int getChildCount(Object parent) {
        return isLeaf(parent) ? 0 : children(parent).size();
    }

    public boolean isLeaf(Object node) {
        return node instanceof File && !((File) node).isDirectory();
    }

    public int getIndexOfChild(Object parent, Object child) {
        return parent == null || child == null ? -1 : children(parent).indexOf(child);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }

    /**
     * Files are about to be copied into the folder at path: the folder is shown anew once the
     * current event (which copies them) is over.
     */
    public TreeModelEvent createInsertEvent(TreePath path, File[] files) {
        final TreeModelEvent e = new TreeModelEvent(this, path);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fireTreeNodeChange(e);
            }
        });
        return e;
    }

    /** The folder at the event's path (a file's folder for a file) is shown anew. */
    public void fireTreeNodeChange(TreeModelEvent e) {
        TreePath path = e.getTreePath();
        if (path == null)
            return;
        if (isLeaf(path.getLastPathComponent()))
            path = path.getParentPath();
        TreeModelEvent changed = new TreeModelEvent(this, path);
        for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners))
            l.treeStructureChanged(changed);
    }

    /** Built while the node at path still exists, so that its index is known. */
    public TreeModelEvent createRemoveEvent(TreePath path) {
        TreePath parent = path.getParentPath();
        Object node = path.getLastPathComponent();
        return new TreeModelEvent(this, parent,
                new int[] { getIndexOfChild(parent.getLastPathComponent(), node) }, new Object[] { node });
    }

    public void fireTreeNodeRemove(TreeModelEvent e) {
        for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners))
            l.treeNodesRemoved(e);
    }
}
