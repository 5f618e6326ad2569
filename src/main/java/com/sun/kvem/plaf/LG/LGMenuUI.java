package com.sun.kvem.plaf.LG;

import com.sun.kvem.toolbar.LGScheme;

import javax.swing.plaf.basic.BasicMenuUI;

/**
 * Menu delegate in the LG colours: the selected menu is drawn in the scheme's mid colour.
 */
public class LGMenuUI extends BasicMenuUI {
    protected void installDefaults() {
        super.installDefaults();
        LGScheme scheme = new LGScheme();
        selectionBackground = scheme.getMidColor();
        selectionForeground = scheme.getUltraLightColor();
    }
}
