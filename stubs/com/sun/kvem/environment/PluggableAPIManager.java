// Stand-in for the toolkit's pluggable API registry: ToolkitDirs.API/pluggable.properties maps a
// jar name under ToolkitDirs.API to its level flags ("name.jar: 8").
package com.sun.kvem.environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

public class PluggableAPIManager {
    private static PluggableAPIManager instance;
    private final Collection apis = new ArrayList();

    private PluggableAPIManager() {
        try {
            PropertiesFile pf = new PropertiesFile(new File(ToolkitDirs.API, "pluggable.properties"));
            for (Enumeration e = pf.getKeys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                apis.add(new PluggableAPI(new File(ToolkitDirs.API, name),
                        Integer.parseInt(pf.getProperty(name))));
            }
        } catch (IOException ex) {
            // no pluggable APIs
        }
    }

    public static synchronized PluggableAPIManager getInstance() {
        if (instance == null)
            instance = new PluggableAPIManager();
        return instance;
    }

    public Collection getPluggableAPIs() {
        return apis;
    }
}
