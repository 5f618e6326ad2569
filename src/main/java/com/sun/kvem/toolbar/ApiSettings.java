/*
 * Loads platforms.properties once, on the first getInstance call, and answers every query by
 * reading keys of that one PropertiesFile, so nothing else is cached apart from the combo model.
 * Comma lists under keys such as platforms or P.profiles are split by list, and all merges one
 * kind across every platform. The is... checks search those merged lists again on each call.
 * Per-API keys have the form api.NAME.description, .jad or .file, and dependency rules live under
 * dependency.NAME. The combo model is filled once in the constructor with one Platform per listed
 * name.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

/**
 * The platforms and their APIs, all read from ToolkitDirs.LIB/platforms.properties: per platform
 * its configurations, profiles, optional packages, mandatory, additional and default APIs; per
 * API its JAD name, description and file; the dependencies between APIs. The model behind the
 * Platform selector lives here, so its selection is the selected platform.
 */
public class ApiSettings implements GenericSettings {
    /**
     * Created lazily and at most once; getInstance is synchronized, so two threads cannot both
     * build it and read the file twice.
     */
    private static ApiSettings instance;
    private final PropertiesFile data;
    private final DefaultComboBoxModel platformsModel = new DefaultComboBoxModel();

    private ApiSettings() {
        try {
            data = new PropertiesFile(new File(ToolkitDirs.LIB, "platforms.properties"));
        } catch (IOException ex) {
            // A missing or unreadable file is fatal: getInstance throws this unchecked exception
            // and leaves instance null, so the next call tries again.
            throw new IllegalStateException("Cannot read the platform definitions", ex);
        }
        String[] platforms = getPlatforms();
        // Once the first Platform is added, DefaultComboBoxModel selects it, so a selection exists
        // whenever at least one platform is listed.
        for (int i = 0; i < platforms.length; i++)
            platformsModel.addElement(new Platform(platforms[i]));
    }

    public static synchronized ApiSettings getInstance() {
        if (instance == null)
            instance = new ApiSettings();
        return instance;
    }

    public ComboBoxModel getPlatformsModel() {
        return platformsModel;
    }

    /** The platform chosen in the selector, or the default one before any choice. */
    public String getSelectedPlatformName() {
        Platform p = (Platform) platformsModel.getSelectedItem();
        // Because of that automatic selection, the default platform is returned only when no
        // platform is listed or the selection has been cleared.
        return p != null ? p.name() : getDefaultPlatform();
    }

    /** The comma-separated list stored under key; empty when the key is absent. */
    private String[] list(String key) {
        String value = data.getProperty(key);
        if (value == null || value.trim().length() == 0)
            return new String[0];
        // Trimming first drops outer spaces, and the pattern eats the spaces around each comma: "
        // MIDP-1.0 , MIDP-2.0 " gives [MIDP-1.0, MIDP-2.0].
        return value.trim().split("\\s*,\\s*");
    }

    /** The names from every platform's list of the given kind, each once. */
    private String[] all(String kind) {
        // Order of first appearance is kept: with platforms "A, B", A.profiles "X, Y" and
        // B.profiles "Y, Z", the result is [X, Y, Z].
        List names = new ArrayList();
        String[] platforms = getPlatforms();
        for (int i = 0; i < platforms.length; i++) {
            String[] apis = list(platforms[i] + "." + kind);
            for (int j = 0; j < apis.length; j++)
                if (!names.contains(apis[j]))
                    names.add(apis[j]);
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    private static boolean contains(String[] names, String name) {
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(name))
                return true;
        return false;
    }

    public PropertiesFile load(File projectdir, File projectsettings) throws IOException {
        // A relative settings path is resolved against the project directory, and an absolute one
        // is used as it is.
        return new PropertiesFile(projectsettings.isAbsolute() ? projectsettings
                : new File(projectdir, projectsettings.getPath()));
    }

    public String getAPIs() {
        StringBuffer buf = new StringBuffer();
        String[][] kinds = {getConfigurations(), getProfiles(), getOptionals()};
        // Configurations, then profiles, then optional packages, joined by commas without spaces;
        // a name listed under two kinds appears twice.
        for (int i = 0; i < kinds.length; i++)
            for (int j = 0; j < kinds[i].length; j++)
                buf.append(buf.length() > 0 ? "," : "").append(kinds[i][j]);
        return buf.toString();
    }

    public String[] getPlatforms() {
        return list("platforms");
    }

    public String getDefaultPlatform() {
        return data.getProperty("default.platform");
    }

    public String[] getProfiles() {
        return all("profiles");
    }

    public String[] getConfigurations() {
        return all("configurations");
    }

    public String[] getOptionals() {
        return all("optionals");
    }

    public String[] getDependencies() {
        List names = new ArrayList();
        for (Enumeration e = data.getKeys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // Only the part after the prefix is kept, so each result can be passed straight to
            // parseDependency; the order is the one data.getKeys gives.
            if (key.startsWith("dependency."))
                names.add(key.substring("dependency.".length()));
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    public String[] getMandatoryFor(String platform) {
        return list(platform + ".mandatory");
    }

    public String[] getProfilesFor(String platform) {
        return list(platform + ".profiles");
    }

    public String[] getConfigurationFor(String platform) {
        return list(platform + ".configurations");
    }

    /** One row per optional package of the platform: its name and its description. */
    public String[][] getOptionalFor(String platform) {
        String[] names = list(platform + ".optionals");
        String[][] rows = new String[names.length][];
        for (int i = 0; i < names.length; i++)
            rows[i] = new String[] {names[i], getApiNameFor(names[i])};
        return rows;
    }

    public String[] getAdditionalFor(String platform) {
        return list(platform + ".additional");
    }

    public String[] getDefaultsFor(String platform) {
        return list(platform + ".defaults");
    }

    public String[] getEmulatorDefault() {
        return list("emulator.defaults");
    }

    public String getApiFilenameFor(String name) {
        return data.getProperty("api." + name + ".file");
    }

    public String getApiNameFor(String name) {
        String description = data.getProperty("api." + name + ".description");
        return description != null ? description : name;
    }

    public String getJadNameFor(String name) {
        String jadName = data.getProperty("api." + name + ".jad");
        return jadName != null ? jadName : name;
    }

    public boolean isProfile(String name) {
        // Each check rebuilds the merged list from the file, so it covers every platform, not only
        // the selected one.
        return contains(getProfiles(), name);
    }

    public boolean isConfiguration(String name) {
        return contains(getConfigurations(), name);
    }

    public boolean isOptional(String name) {
        return contains(getOptionals(), name);
    }

    /**
     * "dependency.X: A, B; C" means X needs A and B, or C: one row per alternative.
     */
    public String[][] parseDependency(String depname) {
        String value = data.getProperty("dependency." + depname);
        if (value == null)
            return new String[0][];
        // Example: " A, B; C " gives the rows [A, B] and [C]; a missing rule gives no rows, so
        // callers get an empty array rather than null.
        String[] alternatives = value.trim().split("\\s*;\\s*");
        String[][] rows = new String[alternatives.length][];
        for (int i = 0; i < alternatives.length; i++)
            rows[i] = alternatives[i].split("\\s*,\\s*");
        return rows;
    }
}
