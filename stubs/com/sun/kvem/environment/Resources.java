// Stand-in for the toolkit's settings: reads ToolkitDirs.LIB/ktools.properties once.
package com.sun.kvem.environment;

import java.io.File;
import java.io.IOException;

public class Resources {
    private static Resources resources;
    private PropertiesFile settings;

    private Resources() {
        try {
            settings = new PropertiesFile(new File(ToolkitDirs.LIB, "ktools.properties"));
        } catch (IOException ex) {
            settings = new PropertiesFile();
        }
    }

    public static synchronized Resources getResources() {
        if (resources == null)
            resources = new Resources();
        return resources;
    }

    public String getProperty(String key) {
        return settings.getProperty(key);
    }

    public boolean getBoolean(String key, boolean def) {
        String value = getProperty(key);
        return value == null ? def : Boolean.valueOf(value.trim()).booleanValue();
    }
}
