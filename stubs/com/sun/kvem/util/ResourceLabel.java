// Stand-in for the toolkit's label whose text comes from ToolkitResources.
package com.sun.kvem.util;

import javax.swing.JLabel;

public class ResourceLabel extends JLabel {
    public ResourceLabel(String key) {
        super(ToolkitResources.getString(key));
    }
}
