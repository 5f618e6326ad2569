package com.sun.kvem.plaf.LG;

import com.sun.kvem.toolbar.LGScheme;

import java.awt.Graphics;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tabbed pane delegate in the LG colours: the selected tab is filled with the scheme's dark
 * colour, the others with its extra light colour.
 */
public class LGTabbedPaneUI extends BasicTabbedPaneUI {
    private final LGScheme scheme = new LGScheme();

    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y,
            int w, int h, boolean isSelected) {
        g.setColor(isSelected ? scheme.getDarkColor() : scheme.getExtraLightColor());
        g.fillRect(x, y, w, h);
    }

    protected void paintText(Graphics g, int tabPlacement, java.awt.Font font,
            java.awt.FontMetrics metrics, int tabIndex, String title,
            java.awt.Rectangle textRect, boolean isSelected) {
        g.setFont(font);
        g.setColor(isSelected ? scheme.getUltraLightColor() : scheme.getForegroundColor());
        g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
    }
}
