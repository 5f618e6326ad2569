// Stand-in for the toolkit's external API entry: a jar's name, version and file name with its
// used, bundled and pluggable flags. Equal by file name.
package com.sun.kvem.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class EAPILibrary {
    private final String name;
    private final String version;
    private final String filename;
    private boolean used;
    private boolean bundled;
    private final boolean pluggable;

    public EAPILibrary(String name, String version, String filename, boolean used,
            boolean bundled, boolean pluggable) {
        this.name = name;
        this.version = version;
        this.filename = filename;
        this.used = used;
        this.bundled = bundled;
        this.pluggable = pluggable;
    }

    /** The jar's Implementation-Title (or Specification-Title), else the file name. */
    public static String readAPIName(File jar) {
        String title = mainAttribute(jar, Attributes.Name.IMPLEMENTATION_TITLE);
        if (title == null)
            title = mainAttribute(jar, Attributes.Name.SPECIFICATION_TITLE);
        return title != null ? title : jar.getName();
    }

    /** The jar's Implementation-Version (or Specification-Version), else "". */
    public static String readAPIVersion(File jar) {
        String version = mainAttribute(jar, Attributes.Name.IMPLEMENTATION_VERSION);
        if (version == null)
            version = mainAttribute(jar, Attributes.Name.SPECIFICATION_VERSION);
        return version != null ? version : "";
    }

    private static String mainAttribute(File jar, Attributes.Name key) {
        try {
            JarFile jf = new JarFile(jar);
            try {
                Manifest mf = jf.getManifest();
                return mf == null ? null : mf.getMainAttributes().getValue(key);
            } finally {
                jf.close();
            }
        } catch (IOException ex) {
            return null;
        }
    }

    public String getFilename() {
        return filename;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public boolean isBundled() {
        return bundled;
    }

    public void setBundled(boolean bundled) {
        this.bundled = bundled;
    }

    public boolean isPluggable() {
        return pluggable;
    }

    public boolean equals(Object o) {
        return o instanceof EAPILibrary && filename.equals(((EAPILibrary) o).filename);
    }

    public int hashCode() {
        return filename.hashCode();
    }

    public String toString() {
        return (name != null ? name : filename) + (version != null && version.length() > 0 ? " " + version : "");
    }
}
