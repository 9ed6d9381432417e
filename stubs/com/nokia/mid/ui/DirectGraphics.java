/*
 * Stand-in for the Nokia UI library's DirectGraphics, which no package registry serves: only the
 * members GameScreen calls, drawing for real through Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Draws the image flipped and then turned counter-clockwise by the rotation in manipulation.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
