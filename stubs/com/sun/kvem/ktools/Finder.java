// Stand-in for the toolkit's library finder: lists the jar and zip files of a folder for
// class paths.
package com.sun.kvem.ktools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Finder {
    /** The jar and zip files in dir (absolute paths, sorted), after dir itself when incSuiteDir; null when none. */
    public static String[] listLibraries(File dir, boolean incSuiteDir) {
        return list(dir, null, incSuiteDir);
    }

    /** As listLibraries, but only the files whose names are in names. */
    public static String[] listLibrariesExpectedOnly(File dir, String[] names, boolean incSuiteDir) {
        return list(dir, names == null ? new ArrayList<String>() : Arrays.asList(names), incSuiteDir);
    }

    private static String[] list(File dir, List<String> names, boolean incSuiteDir) {
        File[] files = dir.listFiles();
        if (files == null)
            return null;
        Arrays.sort(files);
        List<String> libs = new ArrayList<String>();
        if (incSuiteDir)
            libs.add(dir.getAbsolutePath());
        for (File f : files) {
            String n = f.getName().toLowerCase();
            if (f.isFile() && (n.endsWith(".jar") || n.endsWith(".zip"))
                    && (names == null || names.contains(f.getName())))
                libs.add(f.getAbsolutePath());
        }
        return libs.isEmpty() ? null : libs.toArray(new String[libs.size()]);
    }
}
