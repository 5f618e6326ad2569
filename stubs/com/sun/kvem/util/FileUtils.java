// Stand-in for the toolkit's file helper.
package com.sun.kvem.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {
    public static void copyFile(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Deletes the directory and everything in it; a missing directory is fine. */
    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null)
            for (int i = 0; i < files.length; i++)
                deleteDir(files[i]);
        dir.delete();
    }
}
