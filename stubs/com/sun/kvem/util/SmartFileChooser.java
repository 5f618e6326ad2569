// Stand-in for the toolkit's file chooser: a JFileChooser with extension filters.
package com.sun.kvem.util;

import java.io.File;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SmartFileChooser extends JFileChooser {
    public SmartFileChooser(String dir) {
        super(dir);
    }

    public void addExtFilter(String ext, String description) {
        FileNameExtensionFilter filter = new FileNameExtensionFilter(description + " (*." + ext + ")", ext);
        addChoosableFileFilter(filter);
        setFileFilter(filter);
    }
}
