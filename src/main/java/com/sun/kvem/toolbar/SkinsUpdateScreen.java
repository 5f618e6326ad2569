/*
 * Builds a panel whose centre holds either a table of the skin list or a message label. The list
 * location comes from skins.url in emulator.properties, and the message explains why no table is
 * shown. The list is fetched in the constructor, on the thread that creates the panel, and waits
 * on the network within the connection's timeouts. Any exception, from reading the properties or
 * from fetching and parsing the list, puts up a message with the location and the error instead.
 * The install button is added in every case.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Skins Update Center tab: lists the skin packages named by the XML at the emulator
 * preference skins.url (&lt;skins&gt;&lt;skin&gt;&lt;name/&gt;&lt;description/&gt;&lt;url/&gt;...) and
 * opens Newskin to install one from a zip path or URL.
 */
public class SkinsUpdateScreen extends JPanel {

	public SkinsUpdateScreen() {
		super(new BorderLayout());
		// Declared outside the try so the catch can show it. It is still null if
		// emulator.properties could not be read.
		String url = null;
		try {
			url = new PropertiesFile(new File(ToolkitDirs.LIB, "emulator.properties")).getProperty("skins.url");
			if (url == null || url.trim().length() == 0) {
				add(message(ToolkitResources.getString("SKINS_NO_LIST")), BorderLayout.CENTER);
			} else if (!MainWindow.connected) {
				// the News tab's probe failed just before: no list is fetched either
				add(message(ToolkitResources.getString("SKINS_NO_CONNECTION")), BorderLayout.CENTER);
			} else {
				// Trimmed only after the blank test, so surrounding spaces in the preference do
				// not reach the URL.
				url = url.trim();
				add(new JScrollPane(createTable(url)), BorderLayout.CENTER);
			}
		} catch (Exception e) {
			add(message(ToolkitResources.format("SKINS_LIST_UNREADABLE", url, e.toString())), BorderLayout.CENTER);
		}
		JButton install = new JButton(ToolkitResources.getString("SKINS_INSTALL"));
		install.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The Frame holding this panel becomes the parent; it is null while the panel is
				// not in a window.
				new Newskin((Frame) SwingUtilities.getWindowAncestor(SkinsUpdateScreen.this), false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(install);
		add(buttons, BorderLayout.SOUTH);
	}

	private static JLabel message(String text) {
		// The fixed body width makes long messages wrap inside the label instead of widening the
		// tab.
		JLabel label = new JLabel("<html><body style='width:350px'><center>" + text, JLabel.CENTER);
		label.setName("skinsMessage");
		return label;
	}

	// one read-only row (name, description, zip URL) per <skin> of the list
	private static JTable createTable(String location) throws Exception {
		URL url;
		try {
			url = new URL(location);
		} catch (MalformedURLException e) {
			// A location that is not a URL, such as a plain path, is read as a local file. A
			// relative path resolves against the working directory.
			url = new File(location).toURI().toURL();
		}
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(10000); // built at start-up: a silent server must not hold the window
		// Both limits are 10000 ms: one for connecting and one for each read. A timeout throws and
		// ends in the constructor's message.
		conn.setReadTimeout(10000);
		InputStream in = conn.getInputStream();
		NodeList skins;
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors, but its fatalError rethrows.
			// Malformed XML therefore still ends in the constructor's catch.
			db.setErrorHandler(new DefaultHandler()); // the error is shown in the panel, not printed
			// Finds skin elements at any depth, in document order.
			skins = db.parse(in).getElementsByTagName("skin");
		} finally {
			// Closes the stream whether or not parsing succeeded.
			in.close();
		}
		DefaultTableModel model = new DefaultTableModel(new Object[] {
				ToolkitResources.getString("SKINS_COLUMN_NAME"),
				ToolkitResources.getString("SKINS_COLUMN_DESCRIPTION"),
				ToolkitResources.getString("SKINS_COLUMN_URL") }, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		for (int i = 0; i < skins.getLength(); i++) {
			Element skin = (Element) skins.item(i);
			model.addRow(new Object[] { text(skin, "name"), text(skin, "description"), text(skin, "url") });
		}
		JTable table = new JTable(model);
		table.setName("skinsTable");
		return table;
	}

	private static String text(Element e, String tag) {
		// Looks only at direct child elements and takes the first with the tag. A missing or
		// deeper element gives an empty cell.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && tag.equals(n.getNodeName()))
				return n.getTextContent().trim();
		return "";
	}
}
