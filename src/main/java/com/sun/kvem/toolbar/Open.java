/*
 * getFile builds a new modal dialog on every call, fills the list through showProjects, and blocks
 * until Open, a double-click, Cancel or closing the window ends it. showProjects and the open
 * listener share dir: the list always shows the projects in dir, and opening a project copies dir
 * into projectPath. chosen is reset to null at the start of each call, so it is non-null
 * afterwards only if a project was opened.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * File > Open Project: lists the projects in a directory (a project is a folder holding
 * bin/<folder>.jad); the user may switch to another directory.
 */
public class Open {
    private final MainWindow owner;
    /**
     * Keeps its previous value when the dialog is cancelled.
     */
    private String projectPath;
    private String chosen;
    private File dir;
    private JLabel where;
    private JList list;

    public Open(MainWindow owner) {
        this.owner = owner;
    }

    /** The directory the chosen project is in, without a trailing separator. */
    public String getProjectPath() {
        return projectPath;
    }

    /** Shows the projects under dir and gives the chosen project's name. */
    public String getFile(String directory) throws CancelException {
        // Cleared so that a cancelled call cannot return a name from an earlier call. where and
        // list are rebuilt before showProjects runs, because it writes to both.
        chosen = null;
        where = new JLabel();
        list = new JList();
        final JDialog dialog = new JDialog(owner, ToolkitResources.getString("OPEN_PROJECT_TITLE"), true);
        list.setName("projects");
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        showProjects(new File(directory).getAbsoluteFile());

        final ActionListener open = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // With nothing selected, Open and a double-click do nothing and the dialog stays
                // open.
                if (list.getSelectedValue() == null)
                    return;
                chosen = (String) list.getSelectedValue();
                // dir is the directory shown last, which differs from the one passed in if the
                // user browsed.
                projectPath = dir.getPath();
                dialog.dispose();
            }
        };
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double-click opens the selected project; the listener ignores its event, so
                // null is passed.
                if (e.getClickCount() == 2)
                    open.actionPerformed(null);
            }
        });
        JButton browse = new JButton(ToolkitResources.getString("OPEN_PROJECT_BROWSE"));
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser(dir);
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // Choosing another directory replaces the list, and the earlier selection is lost.
                if (fc.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION)
                    showProjects(fc.getSelectedFile().getAbsoluteFile());
            }
        });
        JButton ok = new JButton(ToolkitResources.getString("OPEN_PROJECT_OPEN"));
        ok.addActionListener(open);
        JButton cancel = new JButton(ToolkitResources.getString("CANCEL"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        JPanel top = new JPanel(new BorderLayout(10, 0));
        top.add(where, BorderLayout.CENTER);
        top.add(browse, BorderLayout.EAST);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(0, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        content.add(top, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(380, 220));
        content.add(scroll, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
        if (chosen == null)
            throw new CancelException();
        return chosen;
    }

    /** Lists the project folders of d. */
    private void showProjects(File d) {
        dir = d;
        where.setText(ToolkitResources.format("OPEN_PROJECT_IN", d.getPath()));
        Vector names = new Vector();
        // listFiles returns null when d is not a directory or cannot be read, which leaves the
        // list empty.
        File[] files = dir.listFiles();
        if (files != null) {
            // Sorted in File order, which compares pathnames the way the platform does.
            Arrays.sort(files);
            // A folder X counts only if X/bin/X.jad is a file, so plain files and other folders
            // are skipped.
            for (int i = 0; i < files.length; i++)
                if (new File(files[i], "bin" + File.separator + files[i].getName() + ".jad").isFile())
                    names.add(files[i].getName());
        }
        list.setListData(names);
    }
}
