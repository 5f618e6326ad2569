package com.sun.kvem.toolbar;

import javax.swing.JEditorPane;

/**
 * The main window's console: a read-only HTML pane that MainWindow's console stream appends to.
 */
public class Console extends JEditorPane {
    public Console() {
        setContentType("text/html");
        setEditable(false);
    }
}
