// Stand-in for the toolkit's MIDlet suite checker: reads a suite's JAD and manifest and checks
// the attributes and the jar size that MIDP asks for.
package com.sun.kvem.midletsuite;

import com.sun.kvem.environment.PropertiesFile;
import java.io.File;
import java.io.IOException;

public class MIDletSuite {
    private static final String[] REQUIRED = {"MIDlet-Name", "MIDlet-Version", "MIDlet-Vendor",
            "MIDlet-1", "MicroEdition-Profile", "MicroEdition-Configuration"};
    private final File jadFile;
    private PropertiesFile jad;
    private final PropertiesFile manifest;
    private File jar;

    /** Reads both files; a missing manifest reads as empty, a missing JAD fails. */
    public MIDletSuite(File jad, File manifest) throws InvalidJadException {
        jadFile = jad;
        this.jad = read(jad);
        this.manifest = manifest.exists() ? read(manifest) : new PropertiesFile();
    }

    private static PropertiesFile read(File f) throws InvalidJadException {
        try {
            return new PropertiesFile(f);
        } catch (IOException ex) {
            throw new InvalidJadException("Cannot read " + f.getName(), f + ": " + ex.getMessage());
        }
    }

    /**
     * Wants the required attributes (in the JAD or the manifest), the same name, version and
     * vendor wherever both give them, a version of up to three numbers and each MIDlet-n as
     * "name, icon, class".
     */
    public void checkAttributes() throws InvalidJadException {
        for (String key : REQUIRED)
            if (get(key) == null)
                throw new InvalidJadException("Missing required attribute", key);
        for (int i = 0; i < 3; i++) {
            String a = jad.getProperty(REQUIRED[i]), b = manifest.getProperty(REQUIRED[i]);
            if (a != null && b != null && !a.trim().equals(b.trim()))
                throw new InvalidJadException("JAD and manifest differ", REQUIRED[i] + ": " + a + " / " + b);
        }
        if (!get("MIDlet-Version").trim().matches("\\d+(\\.\\d+){0,2}"))
            throw new InvalidJadException("Invalid MIDlet-Version", get("MIDlet-Version"));
        for (int i = 1; get("MIDlet-" + i) != null; i++) {
            String[] m = get("MIDlet-" + i).split(",", -1);
            if (m.length != 3 || m[0].trim().length() == 0 || m[2].trim().length() == 0)
                throw new InvalidJadException("Invalid MIDlet-" + i, get("MIDlet-" + i));
        }
    }

    public void setJarFile(File jar) {
        this.jar = jar;
    }

    /** Compares the jar's length with MIDlet-Jar-Size, after reading the JAD again when reload. */
    public void checkJarSize(boolean reload) throws InvalidJadException {
        if (reload)
            jad = read(jadFile);
        String size = jad.getProperty("MIDlet-Jar-Size");
        if (jad.getProperty("MIDlet-Jar-URL") == null || size == null)
            throw new InvalidJadException("Missing required attribute",
                    size == null ? "MIDlet-Jar-Size" : "MIDlet-Jar-URL");
        if (jar == null || !jar.isFile())
            throw new InvalidJadException("JAR file not found", String.valueOf(jar));
        if (!size.trim().equals(Long.toString(jar.length())))
            throw new InvalidJadException("MIDlet-Jar-Size does not match the JAR",
                    "MIDlet-Jar-Size: " + size + ", " + jar.getName() + ": " + jar.length());
    }

    /** A JAD attribute, else the manifest's; empty values count as missing. */
    private String get(String key) {
        String v = jad.getProperty(key);
        if (v == null || v.trim().length() == 0)
            v = manifest.getProperty(key);
        return v == null || v.trim().length() == 0 ? null : v;
    }
}
