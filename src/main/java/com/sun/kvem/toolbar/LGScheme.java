/*
 * Provides a fixed color scheme for the Substance look and feel. Each getter returns a new Color:
 * black for foreground and ultra-dark, white for ultra-light, and constant RGB values for the
 * other roles.
 */
package com.sun.kvem.toolbar;

import java.awt.Color;

import org.jvnet.substance.color.ColorScheme;

public class LGScheme implements ColorScheme {
    public Color getDarkColor() {
        return new Color(0xAF0349);
    }

    public Color getExtraLightColor() {
        return new Color(0xF32D88);
    }

    public Color getForegroundColor() {
        return Color.black;
    }

    public Color getLightColor() {
        return new Color(0xD23F7B);
    }

    public Color getMidColor() {
        return new Color(0xCF1F65);
    }

    public Color getUltraDarkColor() {
        return Color.black;
    }

    public Color getUltraLightColor() {
        return Color.white;
    }
}
