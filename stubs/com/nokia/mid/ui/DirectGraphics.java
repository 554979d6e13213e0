/*
 * Stand-in for the phone's own Nokia UI API interface, which no registry serves.
 * Only what the game calls: drawing an image with a manipulation such as a horizontal flip.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
