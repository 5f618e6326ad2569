package com.sun.kvem.plaf.LG;

import com.sun.kvem.toolbar.LGScheme;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.plaf.basic.BasicToggleButtonUI;

/**
 * Toggle button delegate in the LG colours: a selected device button is filled with the
 * scheme's ultra light colour and outlined in its mid colour.
 */
public class LGToggleButtonUI extends BasicToggleButtonUI {
    private final LGScheme scheme = new LGScheme();

    protected void paintButtonPressed(Graphics g, AbstractButton b) {
        g.setColor(scheme.getUltraLightColor());
        g.fillRect(0, 0, b.getWidth(), b.getHeight());
        g.setColor(scheme.getMidColor());
        g.drawRect(1, 1, b.getWidth() - 3, b.getHeight() - 3);
    }
}
