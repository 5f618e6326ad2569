// Stand-in for the toolkit's MIDlet suite signing tool: signs the suite's jar with a key from a
// keystore (java.security) and writes the signature and certificate attributes into the JAD.
package com.sun.kvem.security;

import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SEKeyTool extends JFrame implements Runnable {

    public static final String JAR_SIGNATURE = "MIDlet-Jar-RSA-SHA1";
    public static final String CERTIFICATE = "MIDlet-Certificate-1-1";

    private File jad;
    private final JLabel jadLabel = new JLabel();
    private final JTextField keystore = new JTextField(ToolkitDirs.LIB + "keystore.ks", 30);
    private final JPasswordField password = new JPasswordField(20);
    private final JComboBox alias = new JComboBox();
    private final JLabel status = new JLabel(" ");

    public SEKeyTool(File jad) {
	super(ToolkitResources.getString("SEKEYTOOL_TITLE"));
	keystore.setName("keystore");
	password.setName("password");
	alias.setName("alias");
	status.setName("status");
	setJadFile(jad);
	// Enter in the keystore path reloads its aliases.
	keystore.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) { new Thread(SEKeyTool.this).start(); }
	});

	JPanel fields = new JPanel(new GridLayout(0, 1, 2, 2));
	fields.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	fields.add(jadLabel);
	fields.add(new JLabel(ToolkitResources.getString("SEKEYTOOL_KEYSTORE")));
	JPanel ks = new JPanel(new BorderLayout(5, 0));
	ks.add(keystore, BorderLayout.CENTER);
	ks.add(button("SEKEYTOOL_BROWSE", new ActionListener() {
	    public void actionPerformed(ActionEvent e) { browse(); }
	}), BorderLayout.EAST);
	fields.add(ks);
	fields.add(new JLabel(ToolkitResources.getString("SEKEYTOOL_PASSWORD")));
	fields.add(password);
	fields.add(new JLabel(ToolkitResources.getString("SEKEYTOOL_ALIAS")));
	fields.add(alias);
	fields.add(status);

	JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	buttons.add(button("SEKEYTOOL_SIGN", new ActionListener() {
	    public void actionPerformed(ActionEvent e) { sign(); }
	}));
	buttons.add(button("SEKEYTOOL_CLOSE", new ActionListener() {
	    public void actionPerformed(ActionEvent e) { setVisible(false); }
	}));
	getContentPane().add(fields, BorderLayout.CENTER);
	getContentPane().add(buttons, BorderLayout.SOUTH);
	setDefaultCloseOperation(HIDE_ON_CLOSE);
	pack();
	setLocationRelativeTo(null);
    }

    private JButton button(String key, ActionListener l) {
	JButton b = new JButton(ToolkitResources.getString(key));
	b.addActionListener(l);
	return b;
    }

    public void setJadFile(File jad) {
	this.jad = jad;
	jadLabel.setText(ToolkitResources.format("SEKEYTOOL_JAD", jad.getPath()));
	status.setText(" ");
    }

    /** Loads the key aliases of the chosen keystore into the combo box. */
    public void run() {
	final String path = keystore.getText();
	String msg = null;
	final java.util.List<String> names = new java.util.ArrayList<String>();
	try {
	    // With no password the store is read without its integrity check, enough to list it.
	    KeyStore ks = load(path, null);
	    for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
		String a = e.nextElement();
		if (ks.isKeyEntry(a))
		    names.add(a);
	    }
	    if (names.isEmpty())
		msg = ToolkitResources.format("SEKEYTOOL_NO_KEY", path);
	} catch (Exception e) {
	    msg = ToolkitResources.format("SEKEYTOOL_KEYSTORE_ERROR", path, e.getMessage());
	}
	final String error = msg;
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		alias.removeAllItems();
		for (String a : names)
		    alias.addItem(a);
		if (error != null)
		    tell(error, true);
	    }
	});
    }

    private static KeyStore load(String path, char[] pass) throws Exception {
	// The JDK's JKS keystore also reads PKCS12 files.
	KeyStore ks = KeyStore.getInstance("JKS");
	InputStream in = new FileInputStream(path);
	try {
	    ks.load(in, pass);
	} finally {
	    in.close();
	}
	return ks;
    }

    private void browse() {
	SmartFileChooser fc = new SmartFileChooser(new File(keystore.getText()).getParent());
	fc.addExtFilter("ks", ToolkitResources.getString("SEKEYTOOL_FILTER"));
	if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
	    keystore.setText(fc.getSelectedFile().getAbsolutePath());
	    new Thread(this).start();
	}
    }

    private void tell(String msg, boolean error) {
	status.setForeground(error ? Color.RED : new Color(0, 128, 0));
	status.setText(msg);
	pack(); // room for a long message
    }

    /** Signs the jar named by the JAD and writes the two signing attributes into the JAD. */
    public void sign() {
	try {
	    if (!jad.isFile()) {
		tell(ToolkitResources.format("SEKEYTOOL_NO_JAR", jad.getName()), true);
		return;
	    }
	    PropertiesFile props = new PropertiesFile(jad);
	    String url = props.getProperty("MIDlet-Jar-URL");
	    File jar = url == null ? null : new File(url);
	    if (jar != null && !jar.isAbsolute())
		jar = new File(jad.getParentFile(), url);
	    if (jar == null || !jar.isFile()) {
		tell(ToolkitResources.format("SEKEYTOOL_NO_JAR", jar == null ? "MIDlet-Jar-URL" : jar.getName()), true);
		return;
	    }
	    String a = (String) alias.getSelectedItem();
	    if (a == null) {
		tell(ToolkitResources.getString("SEKEYTOOL_NO_ALIAS"), true);
		return;
	    }
	    char[] pass = password.getPassword();
	    KeyStore ks;
	    Key key;
	    try {
		ks = load(keystore.getText(), pass);
		key = ks.getKey(a, pass);
	    } catch (java.io.FileNotFoundException e) {
		tell(ToolkitResources.format("SEKEYTOOL_KEYSTORE_ERROR", keystore.getText(), e.getMessage()), true);
		return;
	    } catch (java.io.IOException | java.security.UnrecoverableKeyException e) {
		// A wrong store password fails load(), a wrong key password getKey().
		tell(ToolkitResources.getString("SEKEYTOOL_BAD_PASSWORD"), true);
		return;
	    }
	    if (!(key instanceof PrivateKey)) {
		tell(ToolkitResources.format("SEKEYTOOL_NO_KEY", a), true);
		return;
	    }
	    Certificate cert = ks.getCertificate(a);
	    Signature sig = Signature.getInstance("SHA1withRSA");
	    sig.initSign((PrivateKey) key);
	    sig.update(Files.readAllBytes(jar.toPath()));
	    props.setProperty(JAR_SIGNATURE, Base64.getEncoder().encodeToString(sig.sign()));
	    props.setProperty(CERTIFICATE, Base64.getEncoder().encodeToString(cert.getEncoded()));
	    props.saveAs(jad);
	    tell(ToolkitResources.format("SEKEYTOOL_SIGNED", jad.getName(), a), false);
	    System.out.println(ToolkitResources.format("SEKEYTOOL_SIGNED", jad.getName(), a));
	} catch (Exception e) {
	    tell(ToolkitResources.format("SEKEYTOOL_ERROR", e.toString()), true);
	}
    }
}
