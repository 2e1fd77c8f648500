package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member that
 * AnimatedSprite calls. Manipulation 0 draws the image as it is, 8192 flips it horizontally,
 * 16384 vertically and 180 rotates it by 180 degrees.
 */
public interface DirectGraphics {
    /**
     * Unlike Nokia's interface, declares no FLIP_HORIZONTAL or ROTATE_180 constants.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
