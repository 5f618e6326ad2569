// Stand-in for the toolkit's attribute file: the JAD and manifest format ("Name: value", one
// per line, continuation lines start with a space), which the toolkit's settings files share.
// "name=value" lines and '#' comments are read as well. Order is kept.
package com.sun.kvem.environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesFile implements Cloneable {
    private LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

    public PropertiesFile() {
    }

    public PropertiesFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            load(in);
        } finally {
            in.close();
        }
    }

    public PropertiesFile(InputStream in) throws IOException {
        load(in);
    }

    private void load(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line, last = null;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith(" ") && last != null) {
                map.put(last, map.get(last) + line.substring(1));
                continue;
            }
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            int colon = line.indexOf(':'), equals = line.indexOf('=');
            int sep = colon < 0 ? equals : (equals < 0 ? colon : Math.min(colon, equals));
            if (sep <= 0)
                throw new IOException("Bad attribute line: " + line);
            last = line.substring(0, sep).trim();
            map.put(last, line.substring(sep + 1).trim());
        }
    }

    public String getProperty(String key) {
        return map.get(key);
    }

    public void setProperty(String key, String value) {
        map.put(key, value);
    }

    public void remove(String key) {
        map.remove(key);
    }

    public Enumeration getKeys() {
        return Collections.enumeration(map.keySet());
    }

    public void save(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, String> e : map.entrySet())
            writer.write(e.getKey() + ": " + e.getValue() + "\n");
        writer.flush();
    }

    public void saveAs(File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            save(out);
        } finally {
            out.close();
        }
    }

    public Object clone() {
        try {
            PropertiesFile copy = (PropertiesFile) super.clone();
            copy.map = new LinkedHashMap<String, String>(map);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    public Properties getPropertiesList() {
        Properties p = new Properties();
        p.putAll(map);
        return p;
    }
}
