// Stand-in for the colour scheme interface of the Substance look and feel, which its served
// version 5.3 no longer has: the seven colours LGScheme implements.
package org.jvnet.substance.color;

import java.awt.Color;

public interface ColorScheme {
    Color getDarkColor();

    Color getExtraLightColor();

    Color getForegroundColor();

    Color getLightColor();

    Color getMidColor();

    Color getUltraDarkColor();

    Color getUltraLightColor();
}
