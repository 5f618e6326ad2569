package com.sun.kvem.toolbar;

import com.sun.kvem.environment.PropertiesFile;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * The current project's settings, kept in its project.properties: "platform" names the
 * platform, each API name maps to "true" or "false", "eapi" lists the external APIs.
 */
public class ProjectSettings {
    private static final ProjectSettings instance = new ProjectSettings();
    private PropertiesFile properties = new PropertiesFile();
    private boolean loaded;

    private ProjectSettings() {
    }

    public static ProjectSettings getInstance() {
        return instance;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public void reset() {
        properties = new PropertiesFile();
        loaded = false;
    }

    /** Only the default platform with its default APIs: whatever was set before is dropped. */
    public void setDefaults() {
        properties = new PropertiesFile();
        String platform = ApiSettings.getInstance().getDefaultPlatform();
        setProperty("platform", platform);
        String[] defaults = ApiSettings.getInstance().getDefaultsFor(platform);
        for (int i = 0; i < defaults.length; i++)
            setProperty(defaults[i], "true");
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void save(String path) {
        try {
            properties.saveAs(new File(path));
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }

    /**
     * Reads the file, unless useSettings asks to keep settings already loaded, and selects the
     * project's platform in the Platform selector. Selecting it marks the platform's default
     * APIs, so the project's own values are put back afterwards.
     */
    public void load(String path, boolean useSettings) {
        if (!useSettings || !loaded) {
            try {
                properties = new PropertiesFile(new File(path));
            } catch (IOException ex) {
                properties = new PropertiesFile();
                setDefaults();
            }
        }
        loaded = true;
        PropertiesFile own = (PropertiesFile) properties.clone();
        String platform = getProperty("platform");
        ApiSettings.getInstance().getPlatformsModel().setSelectedItem(
                new Platform(platform != null ? platform : ApiSettings.getInstance().getDefaultPlatform()));
        for (Enumeration e = own.getKeys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            setProperty(key, own.getProperty(key));
        }
    }

    public String getConfiguration() {
        return chosen(ApiSettings.getInstance().getConfigurationFor(platform()));
    }

    public String getProfile() {
        return chosen(ApiSettings.getInstance().getProfilesFor(platform()));
    }

    private String platform() {
        String platform = getProperty("platform");
        return platform != null ? platform : ApiSettings.getInstance().getDefaultPlatform();
    }

    /** The first of names set to "true", else the first of names. */
    private String chosen(String[] names) {
        for (int i = 0; i < names.length; i++)
            if ("true".equals(getProperty(names[i])))
                return names[i];
        return names.length > 0 ? names[0] : null;
    }
}
