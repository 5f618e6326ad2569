// Stand-in for the toolkit's class path helper.
package com.sun.kvem.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class PathUtils {
    public static String[] parsePathElements(String path) {
        return path.length() == 0 ? new String[0] : path.split(File.pathSeparator);
    }

    public static ClassLoader createClassLoader(String[] elements) {
        URL[] urls = new URL[elements.length];
        try {
            for (int i = 0; i < elements.length; i++)
                urls[i] = new File(elements[i]).toURI().toURL();
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
        return new URLClassLoader(urls, PathUtils.class.getClassLoader());
    }
}
