// Stand-in for the toolkit's device registry: the devices named in
// ToolkitDirs.LIB/devicesList.properties, each with DEVICES/<name>/<name>.properties.
// multiSkinDevice holds the name prefixes listed under multi.skin.devices in that file.
package com.sun.kvem.environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class DevicePropertyManager {
    private static final String MULTI_SKIN = "multi.skin.devices";
    public Collection multiSkinDevice = new ArrayList();

    DevicePropertyManager() {
        String prefixes = readList().getProperty(MULTI_SKIN);
        if (prefixes != null && prefixes.trim().length() > 0)
            multiSkinDevice.addAll(Arrays.asList(prefixes.trim().split("\\s*,\\s*")));
    }

    private PropertiesFile readList() {
        try {
            return new PropertiesFile(new File(ToolkitDirs.LIB, "devicesList.properties"));
        } catch (IOException ex) {
            return new PropertiesFile();
        }
    }

    public String[] getDeviceList() {
        List names = new ArrayList();
        for (Enumeration e = readList().getKeys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (!MULTI_SKIN.equals(name) && propertiesFile(name).isFile())
                names.add(name);
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    private File propertiesFile(String name) {
        return new File(ToolkitDirs.DEVICES + name, name + ".properties");
    }

    public Properties getDeviceProperties(String name) throws IOException {
        return new PropertiesFile(propertiesFile(name)).getPropertiesList();
    }
}
