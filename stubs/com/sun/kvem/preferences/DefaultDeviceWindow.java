// Stand-in for the toolkit's default device chooser: writes kvem.device to wtklib/emulator.properties.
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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/** Modal choice of the default device; OK saves it as kvem.device in emulator.properties. */
public class DefaultDeviceWindow {
    private Frame frame;
    private ProfileConfiguration configuration;
    private String[] devices;
    private File file = new File(ToolkitDirs.LIB + "emulator.properties");
    private boolean saved;

    public DefaultDeviceWindow(Frame frame, ProfileConfiguration configuration, String[] devices) {
        this.frame = frame;
        this.configuration = configuration;
        this.devices = devices;
    }

    /** Shows the chooser; true when kvem.device was saved. */
    public boolean edit() {
        final PropertiesFile prefs;
        try {
            prefs = file.exists() ? new PropertiesFile(file) : new PropertiesFile();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(frame, ex.getMessage());
            return false;
        }
        final JComboBox choice = new JComboBox(devices);
        choice.setName("device");
        String current = prefs.getProperty("kvem.device");
        choice.setSelectedItem(current != null ? current : configuration.getDeviceName());

        final JDialog dialog = new JDialog(frame, ToolkitResources.getString("DEFAULT_DEVICE_TITLE"), true);
        JButton ok = new JButton(ToolkitResources.getString("OK"));
        JButton cancel = new JButton(ToolkitResources.getString("CANCEL"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (choice.getSelectedItem() == null)
                    return;
                prefs.setProperty("kvem.device", choice.getSelectedItem().toString());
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
        JPanel center = new JPanel(new BorderLayout(8, 0));
        center.setBorder(BorderFactory.createEmptyBorder(12, 12, 4, 12));
        center.add(new JLabel(ToolkitResources.getString("DEFAULT_DEVICE_LABEL")), BorderLayout.WEST);
        center.add(choice, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        dialog.getContentPane().add(center, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        saved = false;
        dialog.setVisible(true);
        return saved;
    }
}
