/*
 * Declares the queries that a settings source answers. load reads a project's properties from a
 * project directory and settings file and may throw IOException. The other methods report
 * platforms, profiles, configurations, optional packages and dependencies, either as a whole or
 * for a named platform, and test which of these kinds a name belongs to.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.PropertiesFile;

import java.io.File;
import java.io.IOException;

public interface GenericSettings {
    public PropertiesFile load(File projectdir, File projectsettings) throws IOException;

    public String getAPIs();

    public String[] getPlatforms();

    public String getDefaultPlatform();

    public String[] getProfiles();

    public String[] getConfigurations();

    public String[] getOptionals();

    public String[] getDependencies();

    public String[] getMandatoryFor(String platform);

    public String[] getProfilesFor(String platform);

    public String[] getConfigurationFor(String platform);

    public String[][] getOptionalFor(String platform);

    public String[] getAdditionalFor(String platform);

    public String[] getDefaultsFor(String platform);

    public String[] getEmulatorDefault();

    public String getApiFilenameFor(String platform);

    public String getApiNameFor(String platform);

    public String getJadNameFor(String platform);

    public boolean isProfile(String name);

    public boolean isConfiguration(String name);

    public boolean isOptional(String name);

    public String[][] parseDependency(String depname);
}
