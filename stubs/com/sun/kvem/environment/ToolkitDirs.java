// Stand-in for the toolkit's directory constants: every path is derived from the kvem.home
// system property, the toolkit home that ships under src/main/home.
package com.sun.kvem.environment;

import java.io.File;

public class ToolkitDirs {
    public static final String HOME = dir(System.getProperty("kvem.home", "."));
    public static final String LIB = HOME + "wtklib" + File.separator;
    public static final String APPS = HOME + "apps" + File.separator;
    public static final String DEVICES = LIB + "devices" + File.separator;
    public static final String API = HOME + "lib" + File.separator;
    public static final String BIN = HOME + "bin" + File.separator;
    public static final String SESSION = dir(System.getProperty("user.home"));

    private static String dir(String path) {
        String p = new File(path).getAbsolutePath();
        return p.endsWith(File.separator) ? p : p + File.separator;
    }
}
