package com.sun.kvem.toolbar;

import com.sun.kvem.environment.PropertiesFile;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Reads and writes a project's attributes: the JAD holds all of them, the manifest all but those
 * that only a JAD carries (the jar's URL and size and the signature).
 */
public class BuildSettings {
    private static final BuildSettings instance = new BuildSettings();

    public static BuildSettings getInstance() {
        return instance;
    }

    /**
     * The JAD's attributes, then those only the manifest has. A missing manifest adds nothing.
     */
    public PropertiesFile load(File jad, File manifest) throws IOException {
        PropertiesFile props = new PropertiesFile(jad);
        if (manifest.isFile()) {
            PropertiesFile mf = new PropertiesFile(manifest);
            for (Enumeration e = mf.getKeys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                if (!key.equals("Manifest-Version") && props.getProperty(key) == null)
                    props.setProperty(key, mf.getProperty(key));
            }
        }
        return props;
    }

    public void save(PropertiesFile props, File jad, File manifest) throws IOException {
        props.saveAs(jad);
        PropertiesFile mf = new PropertiesFile();
        mf.setProperty("Manifest-Version", "1.0");
        for (Enumeration e = props.getKeys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (!isJadOnly(key))
                mf.setProperty(key, props.getProperty(key));
        }
        mf.saveAs(manifest);
    }

    private static boolean isJadOnly(String key) {
        return key.equals("MIDlet-Jar-URL") || key.equals("MIDlet-Jar-Size")
                || key.equals("MIDlet-Jar-RSA-SHA1") || key.startsWith("MIDlet-Certificate-")
                || key.equals("Manifest-Version");
    }
}
