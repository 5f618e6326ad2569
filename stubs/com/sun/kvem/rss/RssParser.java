// Stand-in for the toolkit's RSS reader: reads an RSS 2.0 feed with javax.xml and shows it as HTML.
package com.sun.kvem.rss;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

public class RssParser {
	private String input;
	private Document doc;

	/** The feed's address: a URL or a plain file path. */
	public void setInputXML(String url) {
		input = url;
	}

	/** Reads the feed; a feed that cannot be read or parsed is told on System.out. */
	public void parseXMLDocument() {
		doc = null;
		try {
			URL url;
			try {
				url = new URL(input);
			} catch (MalformedURLException e) {
				url = new File(input).toURI().toURL();
			}
			InputStream in = url.openStream();
			try {
				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				db.setErrorHandler(new DefaultHandler()); // the error is told below, not printed twice
				doc = db.parse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			System.out.println("Cannot read the news feed " + input + ": " + e);
		}
	}

	/** Shows the channel title and each item's linked title and description. */
	public void addRssFeedToScreen(JEditorPane pane) {
		StringBuilder html = new StringBuilder("<html><body>");
		if (doc != null) {
			NodeList channels = doc.getElementsByTagName("channel");
			if (channels.getLength() > 0)
				html.append("<h2>").append(escape(text((Element) channels.item(0), "title"))).append("</h2>");
			NodeList items = doc.getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				html.append("<p><b><a href=\"").append(escape(text(item, "link"))).append("\">")
					.append(escape(text(item, "title"))).append("</a></b><br>")
					.append(text(item, "description")).append("</p>");
			}
		}
		pane.setText(html.append("</body></html>").toString());
		pane.setCaretPosition(0);
	}

	// text of the first direct child with that tag, or ""
	private static String text(Element e, String tag) {
		for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && tag.equals(n.getNodeName()))
				return n.getTextContent().trim();
		return "";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
