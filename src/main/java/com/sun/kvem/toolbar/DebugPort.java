/*
 * Modal dialog asking for a debugger port: getPortValue fills the field, blocks while the dialog
 * is shown, and then either returns the port stored by ok or throws CancelException. Both buttons
 * and the field's Enter key are wired to one ActionReflector with the commands "ok" and "cancel",
 * the names of the public ok and cancel methods.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ResourceButton;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog that asks for the port a debugger attaches to.
 */
public class DebugPort extends JDialog {
	private final JTextField portField = new JTextField(8);
	/**
	 * Meaningful only when cancelled is false after the dialog has closed.
	 */
	private int port;
	private boolean cancelled;

	public DebugPort(MainWindow owner) {
		super(owner, ToolkitResources.getString("DEBUG_PORT_TITLE"), true);
		ActionReflector reflector = new ActionReflector(this);
		portField.setName("port");
		portField.setActionCommand("ok");
		portField.addActionListener(reflector);
		JButton ok = new ResourceButton("OK", "ok");
		JButton cancel = new ResourceButton("CANCEL", "cancel");
		ok.addActionListener(reflector);
		cancel.addActionListener(reflector);

		JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT));
		fields.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		fields.add(new ResourceLabel("DEBUG_PORT_LABEL"));
		fields.add(portField);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/** Shows the dialog with the current port; returns the port entered. */
	public int getPortValue(int current) throws CancelException {
		portField.setText(String.valueOf(current));
		// Set before showing, so closing the window and pressing Cancel, neither of which clears
		// it, both count as a cancel.
		cancelled = true;
		pack();
		WindowUtils.center(this, getOwner());
		setVisible(true);
		if (cancelled)
			throw new CancelException();
		return port;
	}

	public void ok() {
		try {
			port = Integer.parseInt(portField.getText().trim());
			// Only 1 to 65535 is accepted; 0, negative and larger numbers take the same error path
			// as text that is not a number, and the dialog stays open.
			if (port <= 0 || port > 65535)
				throw new NumberFormatException();
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(this, ToolkitResources.format("DEBUG_PORT_INVALID", portField.getText()),
					getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		cancelled = false;
		dispose();
	}

	public void cancel() {
		dispose();
	}
}
