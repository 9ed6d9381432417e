/*
 * Stand-in for the Nokia UI library's DirectUtils, which no package registry serves: it wraps a
 * Graphics in a DirectGraphics that maps each flip and rotation onto the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Unlike Nokia's DirectUtils, this stub has no createImage methods.
 */
public class DirectUtils {
    // Sprite turns clockwise, so the counter-clockwise turns 0, 90, 180, 270 are its 0, 270, 180, 90.
    private static final int[] TURNS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
    private static final int[] MIRRORED_TURNS = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90};

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
                // A vertical flip is a horizontal flip turned by 180 degrees.
                int turn = ((manipulation & 511) + (flipY ? 180 : 0)) % 360 / 90;
                int transform = flipX != flipY ? MIRRORED_TURNS[turn] : TURNS[turn];
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
