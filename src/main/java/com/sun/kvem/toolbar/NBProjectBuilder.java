/*
 * Does all its work in the constructor. It creates nbproject under the project directory, writes a
 * project.xml naming the project, then turns the JAD-style attributes in props into
 * project.properties. Attributes are split into MIDlet-N entries and other entries, each kept as a
 * "key: value" line. MicroEdition-* and MIDlet-Jar-* lines are left out of both lists, and some of
 * those values go to dedicated platform and dist keys instead.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.PropertiesFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;

/**
 * Writes the NetBeans project files of a project (nbproject/project.xml and
 * nbproject/project.properties), so that the IDE can open the project folder as a mobile project.
 */
public class NBProjectBuilder {
    public NBProjectBuilder(File projectDir, String name, File libDir, String device,
            PropertiesFile props) throws IOException {
        File nb = new File(projectDir, "nbproject");
        nb.mkdirs();
        write(new File(nb, "project.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<project xmlns=\"http://www.netbeans.org/ns/project/1\">\n"
                + "    <type>org.netbeans.modules.kjava.j2meproject</type>\n"
                + "    <configuration>\n"
                + "        <data xmlns=\"http://www.netbeans.org/ns/j2me-project\">\n"
                + "            <name>" + xml(name) + "</name>\n"
                + "        </data>\n"
                + "    </configuration>\n"
                + "</project>\n");

        StringBuffer midlets = new StringBuffer(), others = new StringBuffer();
        for (Enumeration e = props.getKeys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String line = key + ": " + props.getProperty(key) + "\n";
            // matches tests the whole key, so MIDlet-1 lands in midlets while MIDlet-Name falls
            // through to others.
            if (key.matches("MIDlet-\\d+"))
                midlets.append(line);
            else if (!key.startsWith("MicroEdition-") && !key.startsWith("MIDlet-Jar-"))
                others.append(line);
        }
        StringBuffer p = new StringBuffer();
        prop(p, "application.name", name);
        prop(p, "application.vendor", props.getProperty("MIDlet-Vendor"));
        prop(p, "application.version", props.getProperty("MIDlet-Version"));
        prop(p, "src.dir", "src");
        prop(p, "resources.dir", "res");
        prop(p, "libs.classpath", "lib");
        prop(p, "build.dir", "build");
        prop(p, "dist.dir", "dist");
        prop(p, "dist.jar", props.getProperty("MIDlet-Jar-URL"));
        // The platform home is the parent of libDir, resolved against the working directory when
        // libDir is relative.
        prop(p, "platform.home", libDir.getAbsoluteFile().getParent());
        prop(p, "platform.device", device);
        prop(p, "platform.configuration", props.getProperty("MicroEdition-Configuration"));
        prop(p, "platform.profile", props.getProperty("MicroEdition-Profile"));
        // Both lists hold several lines; prop escapes their newlines so each list stays a single
        // property value.
        prop(p, "manifest.midlets", midlets.toString());
        prop(p, "manifest.others", others.toString());
        write(new File(nb, "project.properties"), p.toString());
    }

    private static void prop(StringBuffer sb, String key, String value) {
        if (value == null)
            value = "";
        // Backslashes are doubled before newlines become \n, so the backslashes added for newlines
        // are not doubled again: a\b followed by a newline is written as a\\b\n. A null value is
        // written as empty.
        sb.append(key).append('=').append(value.replace("\\", "\\\\").replace("\n", "\\n")).append('\n');
    }

    private static String xml(String s) {
        // & is replaced first so that the & of the entities added afterwards is not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void write(File file, String text) throws IOException {
        Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            w.write(text);
        } finally {
            // The writer is closed even when writing fails; the file is written as UTF-8.
            w.close();
        }
    }
}
