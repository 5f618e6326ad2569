/*
 * Shows a modal dialog that collects a WSDL location, an output folder and a package name. The
 * constructor shows the dialog at its end and returns only after it is hidden. makeButton gives
 * each button a lowercased action command and the shared ActionReflector as listener, and the
 * public methods below carry those same names. ok checks that an output folder is given, calls
 * WsdlStubGenerator.generate, prints each returned file path, and disposes the dialog only on
 * success. The two browse methods open a file chooser from the field's current text and write back
 * the absolute path of the chosen file.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.ktools.ToolLoader;
import com.sun.kvem.stubgen.WsdlStubGenerator;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ResourceButton;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Stub Generator dialog: turns a WSDL (file or URL) into the Java client interfaces of its
 * port types, written under the output folder in the given package.
 */
public class Stubgen extends ToolLoader {

    private static final Debug debug = Debug.create(Stubgen.class);
    private Frame frame;
    private JDialog dialog;
    private ActionReflector actionListener;
    private JTextField wsdlPath = new JTextField(30);
    private JTextField outPath = new JTextField(30);
    private JTextField pkg = new JTextField(30);

    public Stubgen(Frame parent, String projectPath, boolean fromProject) {
	frame = parent;
	// Modal, so the setVisible call at the end of the constructor blocks.
	dialog = new JDialog(frame, true);
	dialog.setTitle(ToolkitResources.getString("STUBGEN_DIALOG"));
	actionListener = new ActionReflector(this);
	wsdlPath.setName("wsdl");
	outPath.setName("output");
	pkg.setName("package");
	// The output folder starts as the project's src folder, for example P plus the separator plus
	// src for project path P.
	if (projectPath != null)
	    outPath.setText(projectPath + File.separator + "src");

	JPanel fields = new JPanel(new GridLayout(0, 1));
	fields.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	fields.add(new ResourceLabel("STUBGEN_WSDL_LABEL"));
	fields.add(row(wsdlPath, makeButton("STUBGEN_WSDL_BROWSE")));
	fields.add(new ResourceLabel("STUBGEN_OUT_LABEL"));
	fields.add(row(outPath, makeButton("STUBGEN_OUT_BROWSE")));
	fields.add(new ResourceLabel("STUBGEN_PACKAGE_LABEL"));
	fields.add(pkg);

	JButton ok = makeButton("OK");
	JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	buttons.add(ok);
	buttons.add(makeButton("CANCEL"));
	dialog.getContentPane().add(BorderLayout.CENTER, fields);
	dialog.getContentPane().add(BorderLayout.SOUTH, buttons);
	dialog.pack();
	WindowUtils.center(dialog, frame);
	// Blocks until ok or cancel hides the dialog.
	dialog.setVisible(true);
    }

    private static JPanel row(JTextField field, JButton browse) {
	// The text field takes the free width, and the browse button sits at its right with a 5-pixel
	// gap.
	JPanel p = new JPanel(new BorderLayout(5, 0));
	p.add(field, BorderLayout.CENTER);
	p.add(browse, BorderLayout.EAST);
	return p;
    }

    private JButton makeButton(String name) {
	// The action command is the lowercased name: ok, cancel, stubgen_wsdl_browse, stubgen_out_browse.
	JButton button = new ResourceButton(name, name.toLowerCase());
	button.setToolTipText(ToolkitResources.getString(name + "_HELP"));
	// Uses the first character of the NAME_SHORTCUT resource, so that resource must not be empty.
	button.setMnemonic(ToolkitResources.getString(name + "_SHORTCUT").charAt(0));
	button.addActionListener(actionListener);
	return button;
    }

    public void ok() {
	String out = outPath.getText().trim();
	// Only the output folder is checked here. The WSDL and package text go to the generator
	// trimmed, even when they are empty.
	if (out.length() == 0) {
	    error(ToolkitResources.getString("STUBGEN_NO_OUTPUT"));
	    return;
	}
	try {
	    // Returns the files written, and each path is printed to standard output.
	    List<File> files = WsdlStubGenerator.generate(wsdlPath.getText().trim(), new File(out),
		    pkg.getText().trim());
	    for (File f : files)
		System.out.println(ToolkitResources.format("STUBGEN_WROTE", f.getPath()));
	} catch (IOException e) {
	    // The dialog stays open for another try.
	    debug.exception(2, e);
	    // The message shows the WSDL text as typed, untrimmed.
	    error(ToolkitResources.format("STUBGEN_ERROR_MESSAGE", wsdlPath.getText(), e.getMessage()));
	    return;
	}
	// Hiding the dialog ends the modal wait in the constructor; dispose then releases it.
	dialog.setVisible(false);
	dialog.dispose();
    }

    private void error(String msg) {
	JOptionPane.showMessageDialog(dialog, msg, ToolkitResources.getString("STUBGEN_ERROR_TITLE"),
		JOptionPane.ERROR_MESSAGE);
    }

    public void cancel() {
	dialog.setVisible(false);
	dialog.dispose();
    }

    public void stubgen_wsdl_browse() {
	// The chooser starts from the field's current text, and the field is left unchanged when
	// nothing is chosen.
	File f = choose(wsdlPath.getText(), false);
	if (f != null)
	    wsdlPath.setText(f.getAbsolutePath());
    }

    public void stubgen_out_browse() {
	File f = choose(outPath.getText(), true);
	if (f != null)
	    outPath.setText(f.getAbsolutePath());
    }

    private File choose(String start, boolean dirs) {
	SmartFileChooser fc = new SmartFileChooser(start);
	if (dirs)
	    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	else
	    fc.addExtFilter("wsdl", ToolkitResources.getString("STUBGEN_FILE_FILTER_DESC"));
	// Returns null when the chooser is cancelled or closed. Folders only for the output field, a
	// wsdl filter for the input field.
	return fc.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
    }
}
