package com.sun.kvem.plaf.LG;

import com.sun.kvem.toolbar.LGScheme;

import javax.swing.plaf.basic.BasicMenuItemUI;

/**
 * Menu item delegate in the LG colours: the armed item is drawn in the scheme's light colour.
 */
public class LGMenuItemUI extends BasicMenuItemUI {
    protected void installDefaults() {
        super.installDefaults();
        LGScheme scheme = new LGScheme();
        selectionBackground = scheme.getLightColor();
        selectionForeground = scheme.getUltraLightColor();
    }
}
