// Stand-in for the toolkit's About box.
package com.sun.kvem.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog extends JDialog {
    public AboutDialog(Frame parent) {
        super(parent, ToolkitResources.getString("EMULATOR_ABOUT"), true);
        JLabel text = new JLabel(ToolkitResources.getString("ABOUT_TEXT"));
        text.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        JButton ok = new JButton(ToolkitResources.getString("OK"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }
}
