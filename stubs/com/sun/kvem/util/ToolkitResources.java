// Stand-in for the toolkit's localized texts: the bundle com/sun/kvem/util/resources/Toolkit
// under src/main/resources.
package com.sun.kvem.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ToolkitResources {
    private static final ResourceBundle bundle =
            ResourceBundle.getBundle("com.sun.kvem.util.resources.Toolkit");

    public static String getString(String key) {
        return bundle.getString(key);
    }

    public static String format(String key, Object... args) {
        return MessageFormat.format(getString(key), args);
    }
}
