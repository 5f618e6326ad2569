/*
 * Builds and shows, all in its constructor, a two-column grid. For each header key
 * device.header.N, in numeric order, it adds a bold full-width label, followed by a name label and
 * a value label for each device.prop.N.M under that header. Both kinds of key are ordered by
 * sortedKeys, which reads their leading number with number. Properties whose N has no header are
 * never shown. The spec URL, or a fallback text, sits in a read-only field below the scrolling
 * grid.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Non-modal window with a device's specification: its device.prop.N.M values ("Name:Value")
 * shown as name/value rows under the header device.header.N they belong to, and the spec URL.
 */
public class DevicePropertiesWindow extends JFrame {

    public DevicePropertiesWindow(JFrame parent, String device, Hashtable props,
                                  Hashtable headers, String specUrl) {
        super(device);
        JPanel rows = new JPanel(new GridBagLayout());
        rows.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(1, 4, 1, 4);
        c.gridy = 0;
        List headerKeys = sortedKeys(headers, "device.header.");
        for (Iterator h = headerKeys.iterator(); h.hasNext();) {
            String hk = (String) h.next();
            String n = hk.substring("device.header.".length());
            JLabel header = new JLabel((String) headers.get(hk));
            header.setName(hk);
            header.setFont(header.getFont().deriveFont(Font.BOLD));
            c.gridx = 0;
            c.gridwidth = 2;
            // The first header gets a top inset of 1 and later ones 8, which sets the groups
            // apart.
            c.insets = new Insets(c.gridy == 0 ? 1 : 8, 4, 2, 4);
            rows.add(header, c);
            c.gridy++;
            c.gridwidth = 1;
            c.insets = new Insets(1, 16, 1, 4);
            for (Iterator p = sortedKeys(props, "device.prop." + n + ".").iterator(); p.hasNext();) {
                String pk = (String) p.next();
                String val = (String) props.get(pk);
                // Example: "Heap: 500 KB" gives the name "Heap" and the value "500 KB"; text
                // without a colon becomes the name with an empty value. Only the value is trimmed.
                int colon = val.indexOf(':');
                JLabel name = new JLabel(colon < 0 ? val : val.substring(0, colon));
                JLabel value = new JLabel(colon < 0 ? "" : val.substring(colon + 1).trim());
                name.setName(pk + ".name");
                value.setName(pk);
                c.gridx = 0;
                rows.add(name, c);
                c.gridx = 1;
                // Only the value column takes extra width, and the weight is reset so the next
                // name label does not.
                c.weightx = 1;
                rows.add(value, c);
                c.weightx = 0;
                c.gridy++;
            }
        }
        c.gridx = 0;
        c.weighty = 1;
        // An empty label with weighty 1 soaks up spare height, which keeps the rows at the top of
        // the window.
        rows.add(new JLabel(), c);

        JPanel urlPanel = new JPanel(new BorderLayout(6, 0));
        urlPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
        urlPanel.add(new JLabel(ToolkitResources.getString("DEVICE_SPEC_URL")), BorderLayout.WEST);
        JTextField url = new JTextField(specUrl != null ? specUrl
                : ToolkitResources.getString("DEVICE_SPEC_URL_NONE"));
        url.setName("specUrl");
        url.setEditable(false);
        url.setCaretPosition(0);
        urlPanel.add(url, BorderLayout.CENTER);

        getContentPane().add(new JScrollPane(rows), BorderLayout.CENTER);
        getContentPane().add(urlPanel, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        // Width is at least 360 and height at most 500; when the rows are taller, the scroll pane
        // takes over.
        setSize(Math.max(getWidth(), 360), Math.min(getHeight(), 500));
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    /** Keys of t starting with prefix whose rest starts with a number, in numeric order. */
    private static List sortedKeys(Hashtable t, final String prefix) {
        List keys = new ArrayList();
        // A null table yields an empty list, so a device without headers shows only the URL row.
        if (t == null)
            return keys;
        for (Iterator i = t.keySet().iterator(); i.hasNext();) {
            String k = (String) i.next();
            if (k.startsWith(prefix) && number(k.substring(prefix.length())) >= 0)
                keys.add(k);
        }
        Collections.sort(keys, new Comparator() {
            public int compare(Object a, Object b) {
                // Numeric, not textual, order: the suffixes "10" and "2" sort as 2 then 10. Both
                // numbers are non-negative, so the subtraction cannot overflow.
                return number(((String) a).substring(prefix.length()))
                        - number(((String) b).substring(prefix.length()));
            }
        });
        return keys;
    }

    /** The leading number of s ("3" or "3.1" give 3), or -1. */
    private static int number(String s) {
        int end = 0;
        while (end < s.length() && Character.isDigit(s.charAt(end)))
            end++;
        // Example: "12.3" stops at the dot and gives 12, while "x1" or "" give -1, which
        // sortedKeys uses to drop the key.
        return end == 0 ? -1 : Integer.parseInt(s.substring(0, end));
    }
}
