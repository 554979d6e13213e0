/*
 * Stand-in for the phone's own Nokia UI API class, which no registry serves: a canvas that
 * covers the whole screen, built on MIDP 2.0 full-screen mode. Only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
