// Stand-in for the toolkit's emulator preferences editor: edits wtklib/emulator.properties.
package com.sun.kvem.preferences;

import com.sun.kvem.environment.ProfileConfiguration;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Modal editor of the emulator preferences: one row per key of emulator.properties, in file
 * order, the value column editable (kvem.device chosen among the devices). OK saves the file.
 */
public class Preferences {
    private Frame frame;
    private String[] devices;
    private File file = new File(ToolkitDirs.LIB + "emulator.properties");
    private boolean saved;

    public Preferences(Frame frame, ProfileConfiguration configuration, String[] devices) {
        this.frame = frame;
        this.devices = devices;
    }

    /** Shows the editor; true when the preferences were saved. */
    public boolean edit() {
        final PropertiesFile prefs;
        try {
            prefs = file.exists() ? new PropertiesFile(file) : new PropertiesFile();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(frame, ex.getMessage());
            return false;
        }
        final DefaultTableModel model = new DefaultTableModel(new Object[] {
                ToolkitResources.getString("PREFS_KEY"), ToolkitResources.getString("PREFS_VALUE")}, 0) {
            public boolean isCellEditable(int row, int col) {
                return col == 1;
            }
        };
        for (Enumeration e = prefs.getKeys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            model.addRow(new Object[] {key, prefs.getProperty(key)});
        }
        final JTable table = new JTable(model) {
            public TableCellEditor getCellEditor(int row, int col) {
                if ("kvem.device".equals(getValueAt(row, 0)) && devices != null)
                    return new DefaultCellEditor(new JComboBox(devices));
                return super.getCellEditor(row, col);
            }
        };
        table.setName("preferences");
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        final JDialog dialog = new JDialog(frame, ToolkitResources.getString("PREFERENCES"), true);
        JButton ok = new JButton(ToolkitResources.getString("OK"));
        JButton cancel = new JButton(ToolkitResources.getString("CANCEL"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (table.isEditing())
                    table.getCellEditor().stopCellEditing();
                for (int i = 0; i < model.getRowCount(); i++) {
                    Object v = model.getValueAt(i, 1);
                    prefs.setProperty((String) model.getValueAt(i, 0), v == null ? "" : v.toString());
                }
                try {
                    prefs.saveAs(file);
                    saved = true;
                    dialog.dispose();
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(dialog,
                            ToolkitResources.format("ERROR_PREFERENCES_WRITE", file));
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
        dialog.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.setSize(480, 380);
        dialog.setLocationRelativeTo(frame);
        saved = false;
        dialog.setVisible(true);
        return saved;
    }
}
