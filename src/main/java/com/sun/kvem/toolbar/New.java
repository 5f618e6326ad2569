/*
 * Builds a modal dialog once, in the constructor, and lets the MainWindow read its answers through
 * getters. getName is the call that shows the dialog: it blocks until OK passes check or the
 * dialog is closed, and records in accepted which of the two happened. The other getters only read
 * the trimmed fields, so they are meaningful after getName has returned. Nothing is created on
 * disk here; check only refuses a project whose directory already exists.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * File > New Project: a modal dialog asking for the project name, the MIDlet class and its
 * package, the directory the project goes in, and whether a demo MIDlet is written.
 */
public class New {
    private final JDialog dialog;
    /**
     * Field initialisers run before the constructor body, so every field exists by the time the
     * form is laid out.
     */
    private final JTextField name = field("name", ""), className = field("className", ""),
            pkg = field("package", ""), location = field("location", new File(ToolkitDirs.APPS).getPath());
    private final JCheckBox demo = new JCheckBox(ToolkitResources.getString("NEW_PROJECT_DEMO"), true);
    /**
     * shown makes getName open the dialog at most once; accepted is set only by an OK that passes
     * check.
     */
    private boolean shown, accepted;

    public New(MainWindow owner) {
        dialog = new JDialog(owner, ToolkitResources.getString("NEW_PROJECT_TITLE"), true);
        demo.setName("demo");
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.fill = GridBagConstraints.HORIZONTAL;
        String[] labels = { "NEW_PROJECT_NAME", "NEW_PROJECT_CLASS", "NEW_PROJECT_PACKAGE", "NEW_PROJECT_LOCATION" };
        JTextField[] fields = { name, className, pkg, location };
        for (int i = 0; i < fields.length; i++) {
            c.gridy = i;
            c.gridx = 0;
            c.weightx = 0;
            form.add(new JLabel(ToolkitResources.getString(labels[i])), c);
            c.gridx = 1;
            c.weightx = 1;
            form.add(fields[i], c);
        }
        JButton browse = new JButton(ToolkitResources.getString("NEW_PROJECT_BROWSE"));
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser(location.getText());
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (fc.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION)
                    location.setText(fc.getSelectedFile().getPath());
            }
        });
        // gridy is still that of the last field row, so Browse sits beside the location field.
        c.gridx = 2;
        c.weightx = 0;
        form.add(browse, c);
        c.gridy = fields.length;
        c.gridx = 1;
        // The checkbox takes its own row below the fields, aligned with the field column.
        form.add(demo, c);

        JButton ok = new JButton(ToolkitResources.getString("OK"));
        JButton cancel = new JButton(ToolkitResources.getString("CANCEL"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String problem = check();
                // When there is a problem the dialog stays open, so the user can correct the
                // input.
                if (problem != null) {
                    JOptionPane.showMessageDialog(dialog, problem, dialog.getTitle(), JOptionPane.ERROR_MESSAGE);
                } else {
                    accepted = true;
                    dialog.dispose();
                }
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        dialog.getContentPane().add(form, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
    }

    private static JTextField field(String name, String text) {
        JTextField f = new JTextField(text, 24);
        f.setName(name);
        return f;
    }

    /** What is wrong with the input, or null. */
    private String check() {
        if (getText(name).length() == 0)
            return ToolkitResources.getString("NEW_PROJECT_NO_NAME");
        if (getText(className).length() == 0)
            return ToolkitResources.getString("NEW_PROJECT_NO_CLASS");
        // The project would go in location/name, and an existing file or folder there is refused.
        // Example: location /tmp with name Demo is refused when /tmp/Demo exists.
        if (new File(getDirectoryName(), getText(name)).exists())
            return ToolkitResources.format("NEW_PROJECT_EXISTS", new File(getDirectoryName(), getText(name)));
        return null;
    }

    private static String getText(JTextField f) {
        return f.getText().trim();
    }

    /** Shows the dialog (once) and gives the project name. */
    public String getName() throws CancelException {
        if (!shown) {
            shown = true;
            dialog.setVisible(true);
        }
        // Closing the window hides the dialog without setting accepted, so it counts as Cancel.
        // Later calls repeat the same outcome without showing the dialog again.
        if (!accepted)
            throw new CancelException();
        return getText(name);
    }

    /** The directory the project goes in. */
    public String getDirectoryName() {
        // A relative location is resolved against the working directory.
        return new File(getText(location)).getAbsolutePath();
    }

    public String getPackageName() {
        // May be empty, because check does not require a package.
        return getText(pkg);
    }

    public String getClassName() {
        return getText(className);
    }

    /**
     * Checked by default, as set where the checkbox is created.
     */
    public boolean getCreateDemoMidlet() {
        return demo.isSelected();
    }
}
