// Stand-in for the toolkit's window helper.
package com.sun.kvem.util;

import java.awt.Component;
import java.awt.Window;

public class WindowUtils {
    public static void center(Window window, Component parent) {
        window.setLocationRelativeTo(parent);
    }
}
