/*
 * Shows a two-column grid of JAD attributes and edits the PropertiesFile it is given. Each row
 * pairs a key name, or a choice between alternative key names, with a value chooser. initField
 * seeds each row from the file before attaching listeners. Combo-box changes are held in a pending
 * Properties map and written only when saveSettings runs, where an empty value removes the key.
 * The width and height rows use filtered text fields that write into the file directly when they
 * lose focus.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.PropertiesFile;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class MVMJADAttrPanel extends JPanel {
    /**
     * Pending edits from the combo boxes, mapped from key name to value; an empty string marks a
     * key for removal when saveSettings runs.
     */
    private Properties properties = new Properties();

    private PropertiesFile jadProperties;
    /**
     * fields and values are parallel by row: index 0 holds the header labels and indexes 1 to 10
     * hold the attribute rows, so their size of 11 has to match the loop below.
     */
    private JComponent[] fields;
    private JComponent[] values;

    public MVMJADAttrPanel(PropertiesFile jadProperties) {
        super(new BorderLayout());
        this.jadProperties = jadProperties;

        initFields();
    }

    private void initFields() {
        JPanel pnlAttrs = new JPanel();
        pnlAttrs.setLayout(new BoxLayout(pnlAttrs, BoxLayout.Y_AXIS));
        fields = new JComponent[11];
        values = new JComponent[11];

        JLabel tmp = new JLabel("Field");
        tmp.setHorizontalAlignment(JLabel.CENTER);
        tmp.setFont(tmp.getFont().deriveFont(Font.BOLD));
        fields[0] = tmp;

        tmp = new JLabel("Value");
        tmp.setHorizontalAlignment(JLabel.CENTER);
        tmp.setFont(tmp.getFont().deriveFont(Font.BOLD));
        values[0] = tmp;

        // Every list of choices starts with "", so index 0 stands for an unset attribute.
        setComponents(1, initField(new String[]{"LGE-MIDlet-Allowed-background"}, new String[]{"", "YES", "NO"}));
        setComponents(2, initField(new String[]{"LGE-MIDlet-autolaunch-after-install", "3G-MIDlet-After-OTA-Install-Start"},
                                        new String[]{"", "YES", "NO"}));
        setComponents(3, initField(new String[]{"LGE-MIDlet-autolaunch-power-on", "3G-MIDlet-Auto-Start"},
                                        new String[]{"", "YES", "NO", "FG"}));
        setComponents(4, initField(new String[]{"LGE-MIDlet-Delete-Option", "LGE-MIDlet-Undelete-Option", "3G-MIDlet-Undeletable"},
                                        new String[]{"", "YES", "NO"}));
        setComponents(5, initField(new String[]{"LGE-MIDlet-Exit", "3G-MIDlet-Exitkey"},
                                        new String[]{"", "KILL", "POPUP", "MINIMIZE"}));
        setComponents(6, initField(new String[]{"LGE-MIDlet-flip-pause"},
                                        new String[]{"", "YES", "NO"}));
        setComponents(7, initField(new String[]{"LGE-MIDlet-FlipHandling-Option", "3G-MIDlet-FlipHandling"},
                                        new String[]{"", "NOACTION", "PAUSE", "EXIT"}));
        setComponents(8, initField(new String[]{"LGE-MIDlet-Indicator"},
                                        new String[]{"", "SHOW", "HIDE", "USINGAPI" }));
        // A null choice list is allowed here only because initField builds a text field instead of
        // a combo box for the width and height keys.
        setComponents(9, initField(new String[]{"LGE-MIDlet-width"}, null));
        setComponents(10, initField(new String[]{"LGE-MIDlet-height"}, null));

        // Every row except the last gets 5 pixels of bottom padding.
        for(int i=0; i<11; i++) {
            JPanel pnlRow = new JPanel(new GridLayout(1, 2, 10, 0));
            if (i < 10) pnlRow.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
            pnlRow.add(fields[i]);
            pnlRow.add(values[i]);
            pnlAttrs.add(pnlRow);
        }

        add(pnlAttrs, BorderLayout.NORTH);
    }

    private void setComponents(int row, JComponent[] fieldValue)
    {
        fields[row] = fieldValue[0];
        values[row] = fieldValue[1];
    }

    /**
     * A single key becomes a bordered label, and several keys become a combo box of alternative
     * names. The first key found in the file picks the selected name, and its value is matched
     * exactly and case-sensitively against the choices; if no key is present or no choice matches,
     * index 0 is used. Example: if only the second exit key is stored with "POPUP", the name index
     * is 1 and the value index is 2.
     */
    private JComponent[] initField(String[] keys, String[] possibleValues) {
        JComponent field, value;
        if (keys.length == 1)
        {
            field = new JLabel(keys[0]);
            field.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                                                                BorderFactory.createEmptyBorder(0, 2, 0, 2)));
        }
        else
            field = new JComboBox(keys);
        
        if(!"LGE-MIDlet-width".equals(keys[0]) && !"LGE-MIDlet-height".equals(keys[0]))
            value = new JComboBox(possibleValues);
        else
            value = makeMyTxtField("", keys[0]);

        int valueIdx = -1;
        int fieldIdx = -1;
        if(!("LGE-MIDlet-width".equals(keys[0]) || "LGE-MIDlet-height".equals(keys[0])) ) {
            for(int i=0; i<keys.length; i++) {
                String propValue;
                if ((propValue = jadProperties.getProperty(keys[i])) != null) {
                    fieldIdx = i;
                    for(int j=0; j<possibleValues.length; j++) {
                        if (possibleValues[j].compareTo(propValue) == 0) {
                            valueIdx = j;
                            break;
                        }
                    }
                    break;
                }
            }

            // The initial selection is made before the listeners are added, so seeding the rows
            // records nothing in the pending map.
            if (field instanceof JComboBox) ((JComboBox) field).setSelectedIndex(Math.max(0, fieldIdx));

            ((JComboBox) value).setSelectedIndex(Math.max(0, valueIdx));

            if (field instanceof JComboBox) ((JComboBox) field).addItemListener(new FieldItemListener((JComboBox)field, (JComboBox)value));
            ((JComboBox) value).addItemListener(new ValueItemListener(field, (JComboBox)value));
        }
        else {
            // The stored value passes through the text field's setText filter, so a value
            // containing '-' or not parsing as an int shows the field's previous, empty text
            // instead.
            String propValue;
            propValue = jadProperties.getProperty(keys[0]);
            if(propValue == null) // null
                 ((JTextField)value).setText("");
            else
                 ((JTextField)value).setText(propValue);
        }
        return new JComponent[]{field, value};
    }

    /**
     * setText filters its input. Text containing '-', or text that does not parse as an int
     * (including values beyond the int range), brings back the last accepted text; accepted text
     * becomes the new previous text. Example: after "240", both setText("24x") and setText("-5")
     * leave "240" shown.
     */
    private JTextField makeMyTxtField(String displayedVal, String keysToUpdate) {
        JTextField txtF = new JTextField(displayedVal) {
            String prevText = this.getText();
            public void setText(String s) {
                boolean allowed = true;
                if (!(s.indexOf('-') == -1)) {
                    allowed = false;
                } else {
                    try {
                        Integer.parseInt(s);
                    } catch (NumberFormatException nfe) {
                        // blank input is left untouched, other non-numbers restore the previous text
                        if (!"".equals(s.trim())) {
                            super.setText(prevText);
                        }
                        return;
                    }
                }
                if (allowed) {
                    super.setText(s);
                    prevText = s;
                } else {
                    super.setText(prevText);
                }
            }
        };
        txtF.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JTextField src = (JTextField)e.getSource();
                // Typing goes through the document and skips the filter, so pressing Enter sets
                // the text again to check it.
                src.setText(src.getText());
            }
        });
        txtF.addFocusListener(new MVMJADAttrPanel.MyTxtFieldFocusListener(keysToUpdate));
        return txtF;
    }

    class MyTxtFieldFocusListener implements FocusListener {
        String keysToUpdate;

        public MyTxtFieldFocusListener(String keysToUpdate) {
            this.keysToUpdate = keysToUpdate;
        }

        public void focusGained(FocusEvent e) {}

        public void focusLost(FocusEvent e) {
            JTextField src = (JTextField)e.getSource();
            // Setting the current text again runs the filter before the value is stored.
            src.setText(src.getText());

            // Writes straight into the file rather than into the pending map, so saveSettings does
            // not touch width or height, and empty text is stored as an empty value instead of
            // being removed.
            jadProperties.setProperty(keysToUpdate, src.getText());
        }
    }

    //This is the part of Setters
    public void saveSettings() {
        // Applies every pending edit; an entry recorded as the empty string removes its key. The
        // map is not cleared, so a later call applies the same edits again.
        Enumeration en = properties.keys();
        while(en.hasMoreElements()) {
            String key = (String)en.nextElement();
            String value = properties.getProperty(key);

            if(value != "")
                jadProperties.setProperty(key, value);
            else
                jadProperties.remove(key);
        }
    }

    class FieldItemListener implements ItemListener {
        private JComboBox field, value;

        public FieldItemListener(JComboBox field, JComboBox value) {
            this.field = field;
            this.value = value;
        }

        /**
         * Changing the key name fires DESELECTED for the old name, which records "", and SELECTED
         * for the new name, which records the current value. Example: switching from name A to
         * name B while "YES" is chosen records A as "" and B as "YES", so saving removes A and
         * sets B.
         */
        public void itemStateChanged(ItemEvent e) {
            //Renewing the properties with current chosen(deactivated) field & value
            MVMJADAttrPanel.this.properties.setProperty(
                (String)e.getItem(),
                (e.getStateChange() == ItemEvent.DESELECTED) ? "" : (String)value.getSelectedItem());
            //Storing the changes to the properties 'properties'
            String changedField = (String)e.getItem();
            String changedValue = (e.getStateChange() == ItemEvent.DESELECTED) ? "" : (String)value.getSelectedItem();
            MVMJADAttrPanel.this.properties.setProperty(changedField, changedValue);
        }
    }

    class ValueItemListener implements ItemListener {
        private JComponent field;
        private JComboBox value;

        public ValueItemListener(JComponent field, JComboBox value) {
            this.field = field;
            this.value = value;
        }

        /**
         * Only selections are recorded, under whichever key name the row shows at that moment;
         * choosing "" marks that key for removal.
         */
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                String changedField = (field instanceof JComboBox) ? (String)((JComboBox)field).getSelectedItem() : ((JLabel)field).getText();
                String changedValue = (String)value.getSelectedItem();
                MVMJADAttrPanel.this.properties.setProperty(changedField, changedValue);
            }
        }
    }
}
