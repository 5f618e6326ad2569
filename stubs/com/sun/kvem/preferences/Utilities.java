// Stand-in for the toolkit's utilities window: launches the certificate manager, which lists
// the certificates of the toolkit keystore wtklib/keystore.ks.
package com.sun.kvem.preferences;

import com.sun.kvem.environment.ProfileConfiguration;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/** Non-modal "Utilities" window. */
public class Utilities extends JDialog {
    private JDialog certificates;

    public Utilities(Frame frame, ProfileConfiguration configuration, String[] devices) {
        super(frame, ToolkitResources.getString("UTILITIES"), false);
        JPanel row = new JPanel(new BorderLayout(12, 0));
        row.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        row.add(new JLabel(ToolkitResources.getString("CERT_MANAGER_INFO")), BorderLayout.CENTER);
        JButton manage = new JButton(ToolkitResources.getString("MANAGE_CERTIFICATES"));
        manage.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showCertificateManager();
            }
        });
        row.add(manage, BorderLayout.EAST);
        JButton close = new JButton(ToolkitResources.getString("CERT_CLOSE"));
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        getContentPane().add(row, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /** Shows the utilities window. */
    public void edit() {
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    /**
     * Shows a window listing the certificates of the toolkit keystore (alias, subject, validity),
     * read anew each time; a missing or unreadable keystore is said in the window.
     */
    public void showCertificateManager() {
        if (certificates != null)
            certificates.dispose();
        certificates = new JDialog(this, ToolkitResources.getString("CERT_MANAGER_TITLE"), false);
        DefaultTableModel model = new DefaultTableModel(new Object[] {
                ToolkitResources.getString("CERT_ALIAS"), ToolkitResources.getString("CERT_SUBJECT"),
                ToolkitResources.getString("CERT_VALID_FROM"), ToolkitResources.getString("CERT_VALID_TO")}, 0) {
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        };
        File file = new File(ToolkitDirs.LIB + "keystore.ks");
        String status;
        if (!file.isFile()) {
            status = ToolkitResources.format("CERT_KEYSTORE_MISSING", file);
        } else {
            try {
                KeyStore ks = KeyStore.getInstance("JKS");
                InputStream in = new FileInputStream(file);
                try {
                    ks.load(in, null);
                } finally {
                    in.close();
                }
                DateFormat df = DateFormat.getDateTimeInstance();
                for (Iterator i = Collections.list(ks.aliases()).iterator(); i.hasNext();) {
                    String alias = (String) i.next();
                    Certificate c = ks.getCertificate(alias);
                    if (c instanceof X509Certificate) {
                        X509Certificate x = (X509Certificate) c;
                        model.addRow(new Object[] {alias, x.getSubjectX500Principal().getName(),
                                df.format(x.getNotBefore()), df.format(x.getNotAfter())});
                    } else if (c != null) {
                        model.addRow(new Object[] {alias, c.getType(), "", ""});
                    }
                }
                status = ToolkitResources.format("CERT_KEYSTORE", file, Integer.valueOf(model.getRowCount()));
            } catch (Exception ex) {
                status = ToolkitResources.format("CERT_KEYSTORE_ERROR", file, ex.getMessage());
            }
        }
        JTable table = new JTable(model);
        table.setName("certificates");
        JLabel label = new JLabel(status);
        label.setName("status");
        label.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        JButton close = new JButton(ToolkitResources.getString("CERT_CLOSE"));
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                certificates.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        certificates.getContentPane().add(label, BorderLayout.NORTH);
        certificates.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        certificates.getContentPane().add(buttons, BorderLayout.SOUTH);
        certificates.setSize(640, 300);
        certificates.setLocationRelativeTo(getOwner());
        certificates.setVisible(true);
    }
}
