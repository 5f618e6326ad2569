/*
 * Builds a modal dialog over two stores: the caller's attribute PropertiesFile and the shared
 * ProjectSettings singleton. The platform combo drives showApis, which rebuilds the API tab and
 * refills the three button lists that save later reads. The Attributes table model reads props
 * live and is rebuilt after adds, removes and tab switches. Before each rebuild, stopEditing
 * commits any open cell edit, so the typed value reaches the row it was typed in. edit blocks
 * until close disposes the dialog, and the accepted flag tells the caller whether save ran.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

/**
 * Project > Settings: a modal dialog over a project's attributes (props) and its project settings,
 * with the tabs API Selection, Required (the JAD attributes), LG Attributes and External APIs.
 * Only OK writes the API choices, the LG attributes and the external APIs; attribute edits go
 * straight into props, which the caller keeps only on OK.
 */
public class Settings {
    /**
     * Shared by every Settings dialog. close and setLastOpenTab write it, and each constructor
     * reads it once.
     */
    private static int lastOpenTab;

    private final JDialog dialog;
    private final PropertiesFile props;
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * Holds Platform objects, which are equal by name. So a fresh Platform with the stored name
     * selects the matching entry in the list.
     */
    private final JComboBox platformBox = new JComboBox();
    private final JPanel apiPanel = new JPanel();
    /**
     * The buttons currently shown in the API tab, refilled on each showApis. Each button's action
     * command is the API name, while its text may be a separate label.
     */
    private final List<AbstractButton> configurations = new ArrayList<AbstractButton>(),
            profiles = new ArrayList<AbstractButton>(), optionals = new ArrayList<AbstractButton>();
    /**
     * The project's platform when the dialog opened. group uses it to choose between the project's
     * own ticks and the platform defaults. save uses it to decide whether every platform's API
     * keys are cleared first.
     */
    private final String storedPlatform;
    private final Attributes attributes = new Attributes();
    private final JTable table = new JTable(attributes);
    private final MVMJADAttrPanel lgPanel;
    private final EAPI eapi = new EAPI(null);
    /**
     * Only the OK handler sets this, after save has run. Cancel leaves it false.
     */
    private boolean accepted;

    public Settings(MainWindow owner, PropertiesFile props, String project, String platformLabel) {
        this.props = props;
        dialog = new JDialog(owner, ToolkitResources.format("SETTINGS_TITLE", project), true);
        ProjectSettings ps = ProjectSettings.getInstance();
        ApiSettings api = ApiSettings.getInstance();

        // API selection: the platform, then what it offers.
        String platform = ps.getProperty("platform");
        // A project with no "platform" key starts on the platform selected in the main window.
        storedPlatform = platform != null ? platform : MainWindow.getSelectedPlatform();
        String[] platforms = api.getPlatforms();
        for (int i = 0; i < platforms.length; i++)
            platformBox.addItem(new Platform(platforms[i]));
        // Runs before the action listener below is added, so this selection does not trigger
        // showApis. The explicit showApis call further down builds the first view.
        platformBox.setSelectedItem(new Platform(storedPlatform));
        platformBox.setName("platform");
        // Fires on every later choice in the box. Ticks made for a platform are dropped when the
        // user switches away, because switching back rebuilds the buttons from the stored
        // settings.
        platformBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showApis();
            }
        });
        JPanel platformRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        platformRow.add(new JLabel(ToolkitResources.getString("SETTINGS_PLATFORM")));
        platformRow.add(platformBox);
        apiPanel.setLayout(new BoxLayout(apiPanel, BoxLayout.Y_AXIS));
        showApis();
        JPanel apiTab = new JPanel(new BorderLayout());
        apiTab.add(platformRow, BorderLayout.NORTH);
        // apiPanel sits at NORTH of an inner BorderLayout panel, so its groups keep their
        // preferred heights at the top of the scroll pane instead of being stretched.
        JPanel top = new JPanel(new BorderLayout());
        top.add(apiPanel, BorderLayout.NORTH);
        apiTab.add(new JScrollPane(top), BorderLayout.CENTER);
        tabs.addTab(ToolkitResources.getString("SETTINGS_TAB_API"), apiTab);

        // The JAD attributes, one row each.
        attributes.refresh();
        JButton add = new JButton(ToolkitResources.getString("SETTINGS_ADD"));
        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String key = JOptionPane.showInputDialog(dialog, ToolkitResources.getString("SETTINGS_ADD_PROMPT"));
                // showInputDialog returns null on Cancel. Blank keys and keys containing ':' are
                // ignored without a message. The key is trimmed, and an existing key keeps its
                // value, so only a new key gets an empty one.
                if (key != null && key.trim().length() > 0 && key.indexOf(':') < 0) {
                    // A pending cell edit is written by row index. It must land while keys still
                    // lists the old rows, before refresh rebuilds them.
                    stopEditing();
                    if (props.getProperty(key.trim()) == null)
                        props.setProperty(key.trim(), "");
                    attributes.refresh();
                }
            }
        });
        JButton remove = new JButton(ToolkitResources.getString("SETTINGS_REMOVE"));
        remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The table has no row sorter, so the selected view row is also the index into
                // attributes.keys.
                int row = table.getSelectedRow();
                if (row >= 0) {
                    // Commits any open edit while the rows still match keys; after the removal the
                    // row indices shift.
                    stopEditing();
                    props.remove(attributes.keys.get(row));
                    attributes.refresh();
                }
            }
        });
        JPanel tableButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        tableButtons.add(add);
        tableButtons.add(remove);
        JPanel attributesTab = new JPanel(new BorderLayout());
        attributesTab.add(new JScrollPane(table), BorderLayout.CENTER);
        attributesTab.add(tableButtons, BorderLayout.SOUTH);
        tabs.addTab(ToolkitResources.getString("SETTINGS_TAB_REQUIRED"), attributesTab);

        // Edits the same props object as the attribute table, which is why the change listener
        // below refreshes the rows.
        lgPanel = new MVMJADAttrPanel(props);
        tabs.addTab(ToolkitResources.getString("SETTINGS_TAB_LG"), lgPanel);

        // Starts the External APIs tab from the project's current "eapi" list.
        eapi.setProjectDefaults(EAPI.parseEAPIProjectProperty(ps.getProperty("eapi")));
        tabs.addTab(ToolkitResources.getString("SETTINGS_TAB_EAPI"), eapi.getUI());

        // A stored index at or past the tab count opens tab 0. For example, 5 with these four tabs
        // falls back to 0.
        tabs.setSelectedIndex(lastOpenTab < tabs.getTabCount() ? lastOpenTab : 0);
        // The LG tab writes width and height straight into props: show them when coming back.
        tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The switch away from the Required tab commits any open cell edit before the rows
                // are rebuilt.
                stopEditing();
                attributes.refresh();
            }
        });

        JButton ok = new JButton(ToolkitResources.getString("OK"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Commits the value being typed so it reaches props before save and close.
                stopEditing();
                save();
                accepted = true;
                close();
            }
        });
        JButton cancel = new JButton(ToolkitResources.getString("CANCEL"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        dialog.getContentPane().add(tabs, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
    }

    /** The tab the next Settings dialog opens on. */
    public static void setLastOpenTab(int tab) {
        lastOpenTab = tab;
    }

    /** Shows the dialog; true when it was closed with OK. */
    public boolean edit() {
        // The dialog is modal, so setVisible blocks here until close disposes it.
        dialog.setVisible(true);
        return accepted;
    }

    private void close() {
        // Stored before dispose, so the next dialog opens on the tab showing when OK or Cancel was
        // pressed.
        lastOpenTab = tabs.getSelectedIndex();
        dialog.dispose();
    }

    private void stopEditing() {
        // getCellEditor is non-null only while isEditing is true, which is why it is checked
        // first.
        if (table.isEditing())
            table.getCellEditor().stopCellEditing();
    }

    /**
     * Lists the configurations, profiles and optional packages of the chosen platform. For the
     * project's own platform the project's choices are ticked, for another its defaults.
     */
    private void showApis() {
        ApiSettings api = ApiSettings.getInstance();
        String platform = ((Platform) platformBox.getSelectedItem()).name();
        apiPanel.removeAll();
        configurations.clear();
        profiles.clear();
        optionals.clear();
        // Configurations and profiles use their names as labels. An optional row {n} is labelled
        // n, and a row {n, t} with t non-null is labelled t.
        String[] names = api.getConfigurationFor(platform);
        apiPanel.add(group("SETTINGS_CONFIGURATION", names, names, configurations, true, platform));
        names = api.getProfilesFor(platform);
        apiPanel.add(group("SETTINGS_PROFILE", names, names, profiles, true, platform));
        String[][] rows = api.getOptionalFor(platform);
        names = new String[rows.length];
        String[] texts = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            names[i] = rows[i][0];
            texts[i] = rows[i].length > 1 && rows[i][1] != null ? rows[i][1] : rows[i][0];
        }
        apiPanel.add(group("SETTINGS_OPTIONAL", names, texts, optionals, false, platform));
        // The panel's children were replaced after it may already be on screen, so the layout and
        // paint must be redone.
        apiPanel.revalidate();
        apiPanel.repaint();
    }

    private JPanel group(String title, String[] names, String[] texts, List<AbstractButton> buttons,
            boolean single, String platform) {
        // Zero rows lets the grid grow as needed. Radio groups use three columns (seven buttons
        // make three rows), and checkboxes use one per row.
        JPanel panel = new JPanel(new GridLayout(0, single ? 3 : 1));
        panel.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString(title)));
        ButtonGroup group = new ButtonGroup();
        ProjectSettings ps = ProjectSettings.getInstance();
        List defaults = Arrays.asList(ApiSettings.getInstance().getDefaultsFor(platform));
        for (int i = 0; i < names.length; i++) {
            AbstractButton b = single ? new JRadioButton(texts[i]) : new JCheckBox(texts[i]);
            b.setActionCommand(names[i]);
            // For the stored platform only a "true" value ticks a button, and a missing key leaves
            // it unticked. The tick is set before the button joins the ButtonGroup, and
            // ButtonGroup.add unticks a ticked button when the group already has one. So if two
            // configurations are "true", the first listed stays chosen.
            b.setSelected(platform.equals(storedPlatform) ? "true".equals(ps.getProperty(names[i]))
                    : defaults.contains(names[i]));
            if (single)
                group.add(b);
            buttons.add(b);
            panel.add(b);
        }
        // A radio group with nothing ticked gets its first button selected. chosen therefore finds
        // a name for any non-empty group.
        if (single && group.getSelection() == null && !buttons.isEmpty())
            buttons.get(0).setSelected(true);
        return panel;
    }

    /**
     * Returns the action command of the first ticked button, or null when none is ticked or the
     * list is empty.
     */
    private static String chosen(List<AbstractButton> buttons) {
        for (AbstractButton b : buttons)
            if (b.isSelected())
                return b.getActionCommand();
        return null;
    }

    /** OK: the API choices into the project settings and props, then the LG and external APIs. */
    private void save() {
        ApiSettings api = ApiSettings.getInstance();
        ProjectSettings ps = ProjectSettings.getInstance();
        Platform platform = (Platform) platformBox.getSelectedItem();
        // The main window's selector follows, so that its listeners (devices) and EAPI see it.
        ComboBoxModel model = api.getPlatformsModel();
        // Platform equality is by name, so the shared model is set only when the platform really
        // differs.
        if (!platform.equals(model.getSelectedItem()))
            model.setSelectedItem(platform);
        // When the platform changed, every API key of every platform is set to "false" first. This
        // stops the old platform's choices from staying "true"; the loop below then writes the new
        // platform's own keys.
        if (!platform.name().equals(storedPlatform)) {
            String[] platforms = api.getPlatforms();
            for (int i = 0; i < platforms.length; i++) {
                unset(api.getConfigurationFor(platforms[i]));
                unset(api.getProfilesFor(platforms[i]));
                String[][] rows = api.getOptionalFor(platforms[i]);
                for (int j = 0; j < rows.length; j++)
                    ps.setProperty(rows[j][0], "false");
            }
        }
        ps.setProperty("platform", platform.name());
        // Unticked buttons are written as "false" explicitly, so a key that was "true" before is
        // replaced.
        List<AbstractButton> all = new ArrayList<AbstractButton>(configurations);
        all.addAll(profiles);
        all.addAll(optionals);
        for (AbstractButton b : all)
            ps.setProperty(b.getActionCommand(), b.isSelected() ? "true" : "false");
        // The chosen configuration and profile names are turned into their JAD values through
        // ApiSettings.getJadNameFor.
        props.setProperty("MicroEdition-Configuration", api.getJadNameFor(chosen(configurations)));
        props.setProperty("MicroEdition-Profile", api.getJadNameFor(chosen(profiles)));
        lgPanel.saveSettings();
        eapi.saveSettings();
    }

    /**
     * Sets each listed API name to "false" in the shared project settings.
     */
    private static void unset(String[] names) {
        for (int i = 0; i < names.length; i++)
            ProjectSettings.getInstance().setProperty(names[i], "false");
    }

    /** The attributes of props as rows of key and value; values are edited in place. */
    private class Attributes extends AbstractTableModel {
        /**
         * A snapshot of the props keys taken at the last refresh: row i shows keys.get(i). The
         * remove button reads it directly.
         */
        final List<String> keys = new ArrayList<String>();

        void refresh() {
            keys.clear();
            // Rows follow the order in which props.getKeys enumerates the keys.
            for (Enumeration e = props.getKeys(); e.hasMoreElements();)
                keys.add((String) e.nextElement());
            fireTableDataChanged();
        }

        public int getRowCount() {
            return keys.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return ToolkitResources.getString(column == 0 ? "SETTINGS_KEY" : "SETTINGS_VALUE");
        }

        public Object getValueAt(int row, int column) {
            // Values are read from props on each call, so a changed value shows on repaint. Added
            // or removed keys appear only after refresh.
            return column == 0 ? keys.get(row) : props.getProperty(keys.get(row));
        }

        public boolean isCellEditable(int row, int column) {
            return column == 1;
        }

        public void setValueAt(Object value, int row, int column) {
            // The cast relies on the table's default editor handing back a String. The value is
            // trimmed before it is stored, so "  1.0 " is stored as "1.0".
            props.setProperty(keys.get(row), ((String) value).trim());
        }
    }
}
