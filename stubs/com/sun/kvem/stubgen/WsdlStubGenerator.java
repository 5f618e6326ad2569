// Stand-in for the toolkit's web service client stub generator: reads a WSDL 1.1 document
// (javax.xml DOM) and writes, for each wsdl:portType, a Java interface with one method per operation.
package com.sun.kvem.stubgen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WsdlStubGenerator {

    public static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

    private static final Map<String, String> TYPES = new HashMap<String, String>();
    static {
	String[] t = {"string", "String", "int", "int", "long", "long", "short", "short",
		"byte", "byte", "boolean", "boolean", "float", "float", "double", "double",
		"base64Binary", "byte[]", "hexBinary", "byte[]"};
	for (int i = 0; i < t.length; i += 2)
	    TYPES.put(t[i], t[i + 1]);
    }

    /**
     * Generates the interfaces of the WSDL at location (a URL or a file path) into outDir, in
     * package pkg (empty for none). Returns the files written.
     */
    public static List<File> generate(String location, File outDir, String pkg) throws IOException {
	Document doc;
	try {
	    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
	    f.setNamespaceAware(true);
	    String uri;
	    try {
		uri = new java.net.URL(location).toString();
	    } catch (java.net.MalformedURLException e) { // not a URL: a file path
		uri = new File(location).toURI().toString();
	    }
	    doc = f.newDocumentBuilder().parse(uri);
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new IOException(e.getMessage(), e);
	}
	Map<String, Element> messages = new HashMap<String, Element>();
	NodeList ml = doc.getElementsByTagNameNS(WSDL_NS, "message");
	for (int i = 0; i < ml.getLength(); i++) {
	    Element m = (Element) ml.item(i);
	    messages.put(m.getAttribute("name"), m);
	}
	NodeList pts = doc.getElementsByTagNameNS(WSDL_NS, "portType");
	if (pts.getLength() == 0)
	    throw new IOException("No wsdl:portType in " + location);

	File dir = pkg.length() == 0 ? outDir : new File(outDir, pkg.replace('.', File.separatorChar));
	dir.mkdirs();
	List<File> written = new ArrayList<File>();
	for (int i = 0; i < pts.getLength(); i++) {
	    Element pt = (Element) pts.item(i);
	    String name = identifier(pt.getAttribute("name"), true);
	    StringBuilder src = new StringBuilder();
	    if (pkg.length() > 0)
		src.append("package ").append(pkg).append(";\n\n");
	    src.append("/** Client interface of the port type ").append(pt.getAttribute("name"))
		.append(", generated from ").append(location).append(". */\n");
	    src.append("public interface ").append(name).append(" {\n");
	    NodeList ops = pt.getElementsByTagNameNS(WSDL_NS, "operation");
	    for (int j = 0; j < ops.getLength(); j++) {
		Element op = (Element) ops.item(j);
		List<Element> in = parts(messages, op, "input");
		List<Element> out = parts(messages, op, "output");
		src.append("\n    ").append(out.isEmpty() ? "void" : javaType(out.get(0)))
		    .append(' ').append(identifier(op.getAttribute("name"), false)).append('(');
		for (int k = 0; k < in.size(); k++) {
		    if (k > 0)
			src.append(", ");
		    src.append(javaType(in.get(k))).append(' ')
			.append(identifier(in.get(k).getAttribute("name"), false));
		}
		src.append(");\n");
	    }
	    src.append("}\n");
	    File file = new File(dir, name + ".java");
	    Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
	    try {
		w.write(src.toString());
	    } finally {
		w.close();
	    }
	    written.add(file);
	}
	return written;
    }

    /** The wsdl:part elements of the message that the operation's input or output names. */
    private static List<Element> parts(Map<String, Element> messages, Element op, String kind) {
	List<Element> result = new ArrayList<Element>();
	NodeList l = op.getElementsByTagNameNS(WSDL_NS, kind);
	if (l.getLength() > 0) {
	    Element msg = messages.get(localName(((Element) l.item(0)).getAttribute("message")));
	    if (msg != null) {
		NodeList p = msg.getElementsByTagNameNS(WSDL_NS, "part");
		for (int i = 0; i < p.getLength(); i++)
		    result.add((Element) p.item(i));
	    }
	}
	return result;
    }

    /** XML Schema simple types map to Java types; anything else is an Object. */
    private static String javaType(Element part) {
	String t = TYPES.get(localName(part.getAttribute("type")));
	return t == null ? "Object" : t;
    }

    private static String localName(String qname) {
	return qname.substring(qname.indexOf(':') + 1);
    }

    private static String identifier(String s, boolean type) {
	StringBuilder b = new StringBuilder();
	for (char c : s.toCharArray())
	    b.append(Character.isJavaIdentifierPart(c) ? c : '_');
	if (b.length() == 0 || !Character.isJavaIdentifierStart(b.charAt(0)))
	    b.insert(0, '_');
	if (type)
	    b.setCharAt(0, Character.toUpperCase(b.charAt(0)));
	String r = b.toString();
	// A Java keyword as a name gets a trailing underscore.
	return javax.lang.model.SourceVersion.isKeyword(r) ? r + "_" : r;
    }
}
