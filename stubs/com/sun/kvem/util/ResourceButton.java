// Stand-in for the toolkit's button whose text comes from ToolkitResources.
package com.sun.kvem.util;

import javax.swing.JButton;

public class ResourceButton extends JButton {
    public ResourceButton(String key, String command) {
        super(ToolkitResources.getString(key));
        setActionCommand(command);
    }
}
